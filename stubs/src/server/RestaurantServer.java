/*
 * Stand-in for the restaurant server that the app speaks to: the JSON services under
 * http://<database_address>:<database_port>/Service/. That server cannot be had here. This one
 * binds 127.0.0.1 only, keeps its state in memory, seeded from stubs/restaurante.json, and prints
 * to its own output what the restaurant's printer would print. A refusal is the body
 * "Exception:<message>", as the app's tasks expect.
 *
 * Run by itself: RestaurantServer <port>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantServer {

	public static final String DATA_FILE = "stubs/restaurante.json";

	private final HttpServer http;
	private final JSONObject data;
	private final List<JSONObject> products = new ArrayList<JSONObject>();

	/** Registered devices: id (IP or MAC) to name. */
	private final Map<String, String> devices = new HashMap<String, String>();
	/** Open tables: number to people at it. */
	private final Map<Integer, Integer> tables = new HashMap<Integer, Integer>();
	/** Open tabs by number. */
	private final Map<Integer, Tab> tabs = new TreeMap<Integer, Tab>();
	/** Quantity ordered so far of each product, for the top products. */
	private final Map<Integer, Integer> ordered = new HashMap<Integer, Integer>();
	/** Everything the printer printed, in order. */
	public final List<String> printed = new ArrayList<String>();

	private static class Tab {
		int number, table, nextItem = 1;
		List<JSONObject> requests = new ArrayList<JSONObject>();
	}

	private static class Refusal extends Exception {
		Refusal(String message) {
			super(message);
		}
	}

	public RestaurantServer(int port) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
		JSONArray all = data.getJSONArray("produtos");
		for (int i = 0; i < all.length(); i++) {
			JSONObject product = all.getJSONObject(i);
			product.put("idCategoria", subCategory(product.getInt("idSubCategoria")).getInt("idCategoria"));
			products.add(product);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/Service/", this::handle);
	}

	public RestaurantServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception {
		RestaurantServer server = new RestaurantServer(Integer.parseInt(args[0])).start();
		System.out.println("Servidor do restaurante em http://127.0.0.1:" + server.port() + "/Service/");
	}

	private void handle(HttpExchange exchange) {
		String answer;
		int status = 200;
		try {
			String path = exchange.getRequestURI().getPath();
			JSONObject args = new JSONObject();
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						args.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			String body = read(exchange.getRequestBody());
			if (!body.isEmpty())
				args = new JSONObject(body);
			synchronized (this) {
				Object result = call(path.substring(path.lastIndexOf('/') + 1), args);
				if (result == null) {
					status = 404;
					answer = "Serviço desconhecido " + path;
				} else {
					answer = result instanceof String ? JSONObject.quote((String) result) : String.valueOf(result);
				}
			}
		} catch (Refusal refusal) {
			answer = "Exception:" + refusal.getMessage();
		} catch (Exception e) {
			answer = "Exception:Requisição inválida (" + e.getClass().getSimpleName() + ")";
		}
		try {
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			exchange.close();
		}
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Runs one service call; null for a service this server does not have. */
	private Object call(String service, JSONObject a) throws Exception {
		switch (service) {
		case "AdicionarDispositivo":
			devices.put(a.getString("dispositivo"), a.getString("nome"));
			return true;
		case "ConnectionTest":
			String name = devices.get(a.optString("device"));
			if (name == null)
				throw new Refusal("Dispositivo " + a.optString("device") + " não cadastrado");
			return name;
		case "ChangeServiceNumberPeople":
			operator(a.optString("user"), a.optString("pass"));
			int people = number(a, "nrPeople");
			if (people < 1)
				throw new Refusal("Número de pessoas inválido");
			tables.put(openTab(number(a, "comanda")).table, people);
			return true;
		case "GetProdutosAdicionais":
			operator(a.optString("idOperador"), a.optString("senha"));
			JSONArray linked = data.getJSONObject("adicionaisPorCategoria").optJSONArray(a.optString("idCategoriaProduto"));
			JSONArray result = new JSONArray();
			for (JSONObject product : inCategory(number(a, "idCategoriaItemAdicional"), false))
				for (int i = 0; linked != null && i < linked.length(); i++)
					if (linked.getInt(i) == product.getInt("idProduto"))
						result.put(product);
			return result;
		}
		JSONObject operator = operator(a.optString("id"), a.optString("pass"));
		switch (service) {
		case "getAuthentication":
			return operator.getString("nick");
		case "getConfigurations":
			return data.getJSONObject("configuracao");
		case "loadAllCategories":
		case "loadDefinedCategories": {
			JSONArray result = new JSONArray();
			JSONArray categories = data.getJSONArray("categorias");
			for (int i = 0; i < categories.length(); i++) {
				JSONObject category = categories.getJSONObject(i);
				if (service.equals("loadAllCategories") || category.getBoolean("menu"))
					result.put(new JSONObject().put("idCategoria", category.getInt("idCategoria")).put("stCategoria", category.getString("stCategoria")));
			}
			return result;
		}
		case "getSubCategoryProducts": {
			JSONArray result = new JSONArray();
			JSONArray subCategories = data.getJSONArray("subcategorias");
			for (int i = 0; i < subCategories.length(); i++) {
				JSONObject sub = subCategories.getJSONObject(i);
				if (!category(sub.getInt("idCategoria")).getString("stCategoria").equals(a.getString("category")))
					continue;
				JSONArray list = new JSONArray();
				for (JSONObject product : products)
					if (product.getInt("idSubCategoria") == sub.getInt("idSubCategoria"))
						list.put(product);
				result.put(new JSONObject().put("idSubCategoria", sub.getInt("idSubCategoria")).put("stSubCategoria", sub.getString("stSubCategoria")).put("products", list));
			}
			return result;
		}
		case "getTopProducts": {
			List<JSONObject> top = new ArrayList<JSONObject>();
			for (JSONObject product : products)
				if (product.getInt("idCategoria") != number(a, "idAditional"))
					top.add(product);
			top.sort((x, y) -> {
				int byQuantity = quantityOrdered(y) - quantityOrdered(x);
				return byQuantity != 0 ? byQuantity : x.optInt("idProduto") - y.optInt("idProduto");
			});
			return new JSONArray(top.subList(0, Math.min(20, top.size())));
		}
		case "searchProducts":
			return new JSONArray(matching(products, a.getString("expression")));
		case "getAditionalProducts":
			return new JSONArray(inCategory(number(a, "idAditional"), false));
		case "getProductsFractionated":
			return new JSONArray(inCategory(number(a, "idCategory"), true));
		case "recoverProductsFractionated":
			return request(openTab(number(a, "idComanda")), number(a, "idItem")).getJSONArray("productsFractionated");
		case "searchProductsFractionateds": {
			JSONObject bound = request(openTab(number(a, "tab")), number(a, "nrBoundedRequest"));
			return new JSONArray(matching(inCategory(product(bound.getInt("idProduto")).getInt("idCategoria"), true), a.getString("expression")));
		}
		case "initServiceByTable": {
			int table = number(a, "table");
			if (!tables.containsKey(table))
				tables.put(table, 1);
			return new JSONObject().put("nrPessoas", tables.get(table));
		}
		case "recoverRequestsByTable": {
			JSONArray result = new JSONArray();
			for (Tab tab : tabs.values())
				if (tab.table == number(a, "table"))
					result.put(json(tab));
			return new JSONObject().put("comandas", result.length() == 0 ? JSONObject.NULL : result);
		}
		case "initService": {
			int number = number(a, "tab");
			if (!tabs.containsKey(number)) {
				Tab tab = new Tab();
				tab.number = number;
				tab.table = number(a, "table");
				tabs.put(number, tab);
			}
			return new JSONObject().put("idMesa", tabs.get(number).table);
		}
		case "recoverRequests":
			return json(openTab(number(a, "tab")));
		case "recoverRequestsByTabs": {
			JSONArray result = new JSONArray();
			JSONArray wanted = a.getJSONArray("tabs");
			for (int i = 0; i < wanted.length(); i++)
				if (tabs.containsKey(wanted.getInt(i)))
					result.put(json(tabs.get(wanted.getInt(i))));
			return result;
		}
		case "insertRequest": {
			Tab tab = openTab(number(a, "idTab"));
			JSONObject product = product(number(a, "idProduct"));
			int quantity;
			try {
				quantity = Integer.parseInt(a.getString("quantity").trim());
			} catch (NumberFormatException e) {
				quantity = 0;
			}
			if (quantity < 1)
				throw new Refusal("Quantidade inválida");
			JSONObject request = item(tab.nextItem++, product).put("nrQuantidade", quantity).put("flFracionado", false)
					.put("stIncremento", a.optString("comment")).put("productsFractionated", new JSONArray()).put("aditionalRequests", new JSONArray());
			tab.requests.add(request);
			ordered.put(product.getInt("idProduto"), quantityOrdered(product) + quantity);
			return true;
		}
		case "insertAditionalRequest": {
			JSONArray additionals = request(openTab(number(a, "idTab")), number(a, "nrBoundedItem")).getJSONArray("aditionalRequests");
			additionals.put(item(additionals.length() + 1, product(number(a, "idProduct"))).put("flSem", a.getBoolean("without")).put("flAgregaValor", a.getBoolean("charge")));
			return true;
		}
		case "insertProductFractionatedRequest":
		case "removeProductFractionatedRequest": {
			JSONObject request = request(openTab(number(a, "idTab")), number(a, "nrBoundedItem"));
			JSONArray fractions = request.getJSONArray("productsFractionated");
			int id = number(a, "idProductFractionated");
			JSONArray kept = new JSONArray();
			boolean removed = false;
			for (int i = 0; i < fractions.length(); i++) {
				if (!removed && service.startsWith("remove") && fractions.getJSONObject(i).getInt("idProduto") == id)
					removed = true;
				else
					kept.put(fractions.getJSONObject(i));
			}
			if (service.startsWith("insert")) {
				if (kept.length() == 3)
					throw new Refusal("Não é possível fracionar mais de 4 produtos");
				kept.put(item(kept.length() + 1, product(id)));
			} else if (!removed)
				throw new Refusal("Fração não encontrada no pedido");
			request.put("productsFractionated", kept).put("flFracionado", kept.length() > 0);
			return true;
		}
		case "changeRequestComment": {
			JSONObject request = request(openTab(number(a, "tab")), number(a, "nrRequest"));
			if (!request.getBoolean("flNovo"))
				throw new Refusal("O pedido já foi enviado");
			request.put("stIncremento", a.optString("comment"));
			return true;
		}
		case "removeRequests":
		case "removePrintedRequests": {
			boolean printedOnes = service.equals("removePrintedRequests");
			JSONArray removable = a.getJSONArray("removableRequests");
			for (int i = 0; i < removable.length(); i++) {
				Tab tab = openTab(number(removable.getJSONObject(i), "tab"));
				JSONArray items = removable.getJSONObject(i).getJSONArray("requests");
				for (int j = 0; j < items.length(); j++) {
					JSONObject request = request(tab, items.getInt(j));
					if (request.getBoolean("flNovo") == printedOnes)
						throw new Refusal(printedOnes ? "O pedido " + items.getInt(j) + " ainda não foi enviado" : "O pedido " + items.getInt(j) + " já foi enviado");
					tab.requests.remove(request);
					if (printedOnes && a.optBoolean("sendPrints"))
						print("CANCELADO Comanda " + tab.number + " " + describe(request));
				}
			}
			return true;
		}
		case "closeServices":
		case "RemoveTab": {
			JSONArray list = a.getJSONArray("tabs");
			for (int i = 0; i < list.length(); i++) {
				Tab tab = openTab(list.getInt(i));
				// A tab without a table takes the one the waiter gave on finishing.
				if (tab.table == 0)
					tab.table = number(a, "idTable");
				for (JSONObject request : tab.requests) {
					if (request.getBoolean("flNovo") && a.optBoolean("sendPrint"))
						print("PEDIDO Comanda " + tab.number + " Mesa " + tab.table + " " + describe(request));
					sent(request);
				}
				if (service.equals("RemoveTab"))
					tab.table = 0;
			}
			return true;
		}
		case "transferTable": {
			int table = number(a, "idTable");
			JSONArray list = a.getJSONArray("tabs");
			for (int i = 0; i < list.length(); i++)
				openTab(list.getInt(i)).table = table;
			if (!tables.containsKey(table))
				tables.put(table, 1);
			return true;
		}
		case "printContaByTab":
			bill("Comanda " + number(a, "tab"), new Tab[] { openTab(number(a, "tab")) });
			return true;
		case "printContaByTable": {
			int table = number(a, "idTable");
			List<Tab> onTable = new ArrayList<Tab>();
			for (Tab tab : tabs.values())
				if (tab.table == table)
					onTable.add(tab);
			if (onTable.isEmpty())
				throw new Refusal("A mesa " + table + " não tem comandas abertas");
			bill("Mesa " + table, onTable.toArray(new Tab[0]));
			tables.remove(table);
			return true;
		}
		default:
			return null;
		}
	}

	private JSONObject operator(String id, String pass) throws Exception {
		JSONArray operators = data.getJSONArray("operadores");
		for (int i = 0; i < operators.length(); i++) {
			JSONObject operator = operators.getJSONObject(i);
			if (operator.getString("id").equals(id) && operator.getString("pass").equals(pass))
				return operator;
		}
		throw new Refusal("Usuário ou senha inválidos");
	}

	/** A whole number sent as a JSON number or as text; anything else is refused. */
	private static int number(JSONObject a, String key) throws Refusal {
		try {
			return Integer.parseInt(a.get(key).toString().trim());
		} catch (NumberFormatException | JSONException e) {
			throw new Refusal("Valor inválido para " + key);
		}
	}

	private JSONObject category(int id) throws Exception {
		return find(data.getJSONArray("categorias"), "idCategoria", id);
	}

	private JSONObject subCategory(int id) throws Exception {
		return find(data.getJSONArray("subcategorias"), "idSubCategoria", id);
	}

	private static JSONObject find(JSONArray list, String key, int id) throws Exception {
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getInt(key) == id)
				return list.getJSONObject(i);
		throw new Refusal("Código " + id + " não encontrado");
	}

	private JSONObject product(int id) throws Exception {
		for (JSONObject product : products)
			if (product.getInt("idProduto") == id)
				return product;
		throw new Refusal("Produto " + id + " não encontrado");
	}

	private List<JSONObject> inCategory(int category, boolean fractionatedOnly) throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject product : products)
			if (product.getInt("idCategoria") == category && (!fractionatedOnly || product.getBoolean("flProdutoFracionado")))
				result.add(product);
		return result;
	}

	private static List<JSONObject> matching(List<JSONObject> candidates, String expression) throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		String wanted = expression.trim().toLowerCase(Locale.ROOT);
		for (JSONObject product : candidates)
			if (product.getString("idProduto").equals(wanted) || product.getString("stProdutoAbreviado").toLowerCase(Locale.ROOT).contains(wanted))
				result.add(product);
		return result;
	}

	private int quantityOrdered(JSONObject product) {
		Integer quantity = ordered.get(product.optInt("idProduto"));
		return quantity == null ? 0 : quantity;
	}

	private Tab openTab(int number) throws Refusal {
		Tab tab = tabs.get(number);
		if (tab == null)
			throw new Refusal("A comanda " + number + " não está aberta");
		return tab;
	}

	private static JSONObject request(Tab tab, int nrItem) throws Exception {
		for (JSONObject request : tab.requests)
			if (request.getInt("nrItem") == nrItem)
				return request;
		throw new Refusal("Pedido " + nrItem + " não encontrado na comanda " + tab.number);
	}

	/** The fields that requests, their fractions and their additionals share. */
	private static JSONObject item(int nrItem, JSONObject product) throws Exception {
		return new JSONObject().put("nrItem", nrItem).put("idProduto", product.getInt("idProduto"))
				.put("stProdutoAbreviado", product.getString("stProdutoAbreviado")).put("vrUnitario", product.getDouble("vrUnitario")).put("flNovo", true);
	}

	private static void sent(JSONObject request) throws Exception {
		request.put("flNovo", false);
		for (String key : new String[] { "productsFractionated", "aditionalRequests" })
			for (int i = 0; i < request.getJSONArray(key).length(); i++)
				request.getJSONArray(key).getJSONObject(i).put("flNovo", false);
	}

	/** Quantity times price plus the charged additionals. */
	private static double total(JSONObject request) throws Exception {
		double total = request.getInt("nrQuantidade") * request.getDouble("vrUnitario");
		JSONArray additionals = request.getJSONArray("aditionalRequests");
		for (int i = 0; i < additionals.length(); i++)
			if (additionals.getJSONObject(i).getBoolean("flAgregaValor"))
				total += additionals.getJSONObject(i).getDouble("vrUnitario");
		return total;
	}

	private static JSONObject json(Tab tab) throws Exception {
		JSONArray requests = new JSONArray();
		double total = 0;
		for (JSONObject request : tab.requests) {
			request.put("vrTotal", total(request));
			total += total(request);
			requests.put(request);
		}
		return new JSONObject().put("idComanda", tab.number).put("vrTotal", total).put("pedidos", requests);
	}

	private static String describe(JSONObject request) throws Exception {
		StringBuilder line = new StringBuilder().append(request.getInt("nrQuantidade")).append(" x ").append(request.getString("stProdutoAbreviado"));
		JSONArray fractions = request.getJSONArray("productsFractionated");
		for (int i = 0; i < fractions.length(); i++)
			line.append(" / ").append(fractions.getJSONObject(i).getString("stProdutoAbreviado"));
		JSONArray additionals = request.getJSONArray("aditionalRequests");
		for (int i = 0; i < additionals.length(); i++) {
			JSONObject additional = additionals.getJSONObject(i);
			line.append(additional.getBoolean("flSem") ? " sem " : " com ").append(additional.getString("stProdutoAbreviado"));
		}
		if (!request.getString("stIncremento").isEmpty())
			line.append(" (").append(request.getString("stIncremento")).append(")");
		return line.toString();
	}

	/** Prints the bill of the given tabs and closes them. */
	private void bill(String title, Tab[] closing) throws Exception {
		double total = 0;
		print("CONTA " + title);
		for (Tab tab : closing) {
			for (JSONObject request : tab.requests) {
				print("  Comanda " + tab.number + " " + describe(request) + " " + money(total(request)));
				total += total(request);
			}
			tabs.remove(tab.number);
		}
		Integer people = tables.get(closing[0].table);
		people = people == null ? 1 : people;
		print("  TOTAL " + money(total));
		print("  POR PESSOA (" + people + ") " + money(total / people));
	}

	private static String money(double value) {
		return String.format(new Locale("pt", "BR"), "R$ %.2f", value);
	}

	private void print(String line) {
		printed.add(line);
		System.out.println("[impressora] " + line);
	}
}
