/*
 * Holds one service's state in Serializable fields so it can be passed between screens. Tab
 * numbers map to their JSON text, and positions map to product JSON text. Tabs are read back by
 * key or by their place in the map's key-set order. getTab and getTotalValueByTab parse the stored
 * text again on every call, so nothing parsed is cached.
 */
package br.com.obdaza.natidroidv2.data;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uma classe de atendimento que é passado como um objeto entre as telas do aplicativo
 *
 */
public class Service implements Serializable{
	
	public String device, idOperator, nickOperator;
	/** Mapa de comandas: número da comanda para os dados em JSON */
	private HashMap<Integer,String> tabs = new HashMap<Integer,String>();
	/**
	 * Position to product JSON text, written by insertProduct and read by getLastInsertedProduct.
	 */
	private HashMap<Integer,String> product = new HashMap<Integer,String>();
	/** Quantidade de pessoas por atendimento*/
	public int clientQuantity = 1, tableNumber = 0;
	
	public void clear(){
		this.tableNumber = 0;
		this.clientQuantity = 1;
		this.tabs = new HashMap<Integer, String>();
		this.product = new HashMap<Integer, String>();
	}
	
	public boolean isEmpty(){
		return (this.tabs == null || this.tabs.isEmpty()) ? true : false;
	}
	
	public Integer getLastInsertedTab(){
		// Takes the key at the last index of the HashMap's iteration order. On an empty map the
		// index is -1, so the array access throws ArrayIndexOutOfBoundsException.
		return (Integer) this.tabs.keySet().toArray()[this.tabs.size()-1];
	}
	
	public Integer getTabByPosition(int position){
		return (Integer) this.tabs.keySet().toArray()[position];
	}
	
	public int size(){
		return this.tabs.keySet().size();
	}
	
	public Integer[] getTabsList(){
		return this.tabs.keySet().toArray(new Integer[this.tabs.keySet().size()]);
	}
	
	public void insertTab(int newTab, JSONObject dados){
		this.tabs.put(newTab, dados.toString());
	}
	
	public void insertTab(int newTab, String dados){
		this.tabs.put(newTab, dados);
	}
	
	public void insertProduct(int position, JSONObject products){
		this.product.put(position, products.toString());
	}

	public void removeTab(int tab){
		this.tabs.remove(tab);
	}
	
	/**
	 * Throws when there are no tabs or the key is absent. Returns null when the stored text
	 * doesn't parse or has no "pedidos" array.
	 */
	public JSONArray getTab(int tab){
		
		if(this.tabs.isEmpty()) {
			throw new IllegalStateException("O Atendimento não possui comandas");
		}
		if(!this.tabs.containsKey(tab)){
			throw new IllegalArgumentException("Comanda não existe no mapa de comandas");
		}
		
		JSONObject json = null;
		try {
			json = new JSONObject(this.tabs.get(tab));
			return json.getJSONArray("pedidos");
		} catch (JSONException e) {
		}
		return null;
	}
	
	public JSONObject getLastInsertedProduct(int position){
		if(this.product.isEmpty()) {
			throw new IllegalStateException("A variável não possui produto!");
		}
		
		if(!this.product.containsKey(position)) {
			return null;
		}
		
		JSONObject json = null;
		try {
			json = new JSONObject(this.product.get(position));
		} catch (JSONException e) {
		}
		return json;
	}
	
	/**
	 * Returns 0.0 for an unknown tab, for text that doesn't parse, or when "vrTotal" is missing.
	 */
	public double getTotalValueByTab(int tab){
		double retorno = 0.0;
		if(!this.tabs.containsKey(tab)) {
			return retorno;
		}
		JSONObject json = null;
		try {
			json = new JSONObject(this.tabs.get(tab));
			return json.getDouble("vrTotal");
		} catch (JSONException e) {
		}
		return retorno;
	}
}
