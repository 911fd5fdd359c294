package br.com.obdaza.natidroidv2.data;

import java.io.Serializable;

/**
 * Uma classe de configurações do aplicativo
 *
 */
public class Configurations implements Serializable{
	
	/** Número máximo de caracteres de uma comanda */
	public int numeroMaximoCaracteresComanda = 5;
	public int tipoMenuIniciarAtendimento = 0;
	public boolean flLeitorObrigatorio = false;
	
	/**
	 * Zeroing the comanda length is what marks the configuration empty; the other fields keep
	 * their values.
	 */
	public void clear(){
		this.numeroMaximoCaracteresComanda = 0;
	}
	
	/**
	 * Only numeroMaximoCaracteresComanda is checked, so a configuration with a limit of 0 counts
	 * as empty.
	 */
	public boolean isEmpty(){
		return this.numeroMaximoCaracteresComanda == 0;
	}

}
