package com.raldario.dialer.Iconstants;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The settings of the brand, as the provisioning server gives them, and the
 * helpers that talk to it.
 */
public class DataParsing {

	public static String registrarIp = "", ip = "", header = "", footer = "",
			bal_url = "", keep = "", size = "", vpn = "", newkey = "",
			en_pref = "", prefix = "", oldkey = "", key = "", sprt = "",
			rtrp = "", rereg = "", send_logs = "", balance = "";

	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final String DIGITS = "0123456789";
	private static final Random RANDOM = new Random();

	/** A random number from min to max, both included. */
	public static int randInt(int min, int max) {
		return RANDOM.nextInt((max - min) + 1) + min;
	}

	/**
	 * A random string of letters ("A") or of letters and digits ("AN").
	 */
	public static String generateRandomString(int length, String mode) {
		String chars = "AN".equals(mode) ? LETTERS + DIGITS : LETTERS;
		StringBuilder result = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			result.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return result.toString();
	}

	/**
	 * XORs each character of the text with the characters of the key in turn,
	 * which both hides and recovers a text; "error" for an empty text.
	 */
	public static String encryptString(String text, String key) {
		if (text.length() == 0) {
			return "error";
		}
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			result.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
		}
		return result.toString();
	}

	/**
	 * Asks the provisioning server at link for the brand's settings and keeps
	 * them in the fields of this class.
	 * 
	 * @return the server's status: 5 accepted, 0 unknown brand pin, 2 inactive
	 * @throws Exception for a bad link or answer
	 */
	public static int setOPXMLData(String link, String brandpin,
			String method, String username, String password, String network)
			throws Exception {
		String form = "brandpin=" + URLEncoder.encode(brandpin, "UTF-8")
				+ "&username=" + URLEncoder.encode(username, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8")
				+ "&network=" + URLEncoder.encode(network, "UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(link)
				.openConnection();
		Document answer;
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			answer = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(in);
			in.close();
		} finally {
			connection.disconnect();
		}

		int status = Integer.parseInt(element(answer, "status").trim());
		registrarIp = element(answer, "registrarIp");
		ip = element(answer, "ip");
		header = element(answer, "header");
		footer = element(answer, "footer");
		bal_url = element(answer, "bal_url");
		keep = element(answer, "keep");
		size = element(answer, "size");
		vpn = element(answer, "vpn");
		newkey = element(answer, "newkey");
		en_pref = element(answer, "en_pref");
		prefix = element(answer, "prefix");
		oldkey = element(answer, "oldkey");
		key = element(answer, "key");
		sprt = element(answer, "sprt");
		rtrp = element(answer, "rtrp");
		rereg = element(answer, "rereg");
		send_logs = element(answer, "send_logs");
		balance = element(answer, "balance");
		return status;
	}

	/** The text of the first element of that name, "" where there is none. */
	private static String element(Document document, String name) {
		NodeList nodes = document.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}
}
