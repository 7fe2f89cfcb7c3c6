/*
 * SUSTITUTO (stand-in) de la aplicación web que lanza el programa: sirve el PDF en Base64
 * y recoge la firma. Escucha solo en localhost.
 *
 *   java stubs/ServidorFirma.java <puerto> <documento.pdf> <recibido.pdf> <token> [<servidor.p12> <password>]
 *
 * GET con ?token=<token>: el documento en Base64; con otro token, la respuesta de error JSON.
 * POST con un campo igual a <token>: guarda firma[] decodificado en <recibido.pdf>; si no, 403.
 * Con <servidor.p12>: HTTPS con su clave, exigiendo un certificado de cliente en el que confíe.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class ServidorFirma {

	public static void main(String[] args) throws Exception {
		int puerto = Integer.parseInt(args[0]);
		byte[] documento = Files.readAllBytes(Paths.get(args[1]));
		Path recibido = Paths.get(args[2]);
		String token = args[3];
		InetSocketAddress direccion = new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto);

		HttpServer servidor;
		if (args.length > 5) {
			char[] password = args[5].toCharArray();
			KeyStore almacen = KeyStore.getInstance("PKCS12");
			try (InputStream is = Files.newInputStream(Paths.get(args[4]))) {
				almacen.load(is, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(almacen, password);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(almacen);
			SSLContext contexto = SSLContext.getInstance("TLS");
			contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			HttpsServer https = HttpsServer.create(direccion, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(contexto) {
				@Override
				public void configure(HttpsParameters parametros) {
					SSLParameters ssl = contexto.getDefaultSSLParameters();
					ssl.setNeedClientAuth(true);
					parametros.setSSLParameters(ssl);
				}
			});
			servidor = https;
		} else {
			servidor = HttpServer.create(direccion, 0);
		}
		servidor.createContext("/", intercambio -> atender(intercambio, documento, recibido, token));
		servidor.start();
		System.out.println("Escuchando en el puerto " + puerto);
	}

	private static void atender(HttpExchange intercambio, byte[] documento, Path recibido, String token) throws IOException {
		String metodo = intercambio.getRequestMethod();
		String consulta = "POST".equals(metodo)
				? new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: intercambio.getRequestURI().getRawQuery();
		Map<String, String> campos = new LinkedHashMap<>();
		if (consulta != null) {
			for (String par : consulta.split("&")) {
				String[] claveValor = par.split("=", 2);
				campos.put(URLDecoder.decode(claveValor[0], StandardCharsets.UTF_8),
						claveValor.length > 1 ? URLDecoder.decode(claveValor[1], StandardCharsets.UTF_8) : "");
			}
		}

		String certificado = "";
		if (intercambio instanceof HttpsExchange) {
			certificado = ((X509Certificate) ((HttpsExchange) intercambio).getSSLSession().getPeerCertificates()[0])
					.getSubjectX500Principal().toString();
		}
		System.out.println(metodo + " " + intercambio.getRequestURI().getPath()
				+ " Cookie=" + intercambio.getRequestHeaders().getFirst("Cookie")
				+ " User-Agent=" + intercambio.getRequestHeaders().getFirst("User-Agent")
				+ " Html-Root=" + intercambio.getRequestHeaders().getFirst("Html-Root")
				+ " Certificado=" + certificado
				+ " Campos=" + campos.keySet());

		int estado = 200;
		byte[] respuesta;
		if ("POST".equals(metodo)) {
			if (campos.containsValue(token)) {
				Files.write(recibido, Base64.getMimeDecoder().decode(campos.get("firma[]")));
				respuesta = "OK".getBytes(StandardCharsets.UTF_8);
			} else {
				estado = 403;
				respuesta = "Token no válido".getBytes(StandardCharsets.UTF_8);
			}
		} else if (token.equals(campos.get("token"))) {
			respuesta = Base64.getEncoder().encode(documento);
		} else {
			respuesta = ("{\"result\":\"error\",\"message\":\"Sesión no válida\",\"exception\":\"Token incorrecto\",\"timestamp\":\"" + System.currentTimeMillis() + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		intercambio.sendResponseHeaders(estado, respuesta.length);
		try (OutputStream os = intercambio.getResponseBody()) {
			os.write(respuesta);
		}
	}

}
