/*
 * Opens HTTP or HTTPS connections to the service and exchanges signature data with it.
 * obtenerConexion sets up each connection: it adds client-certificate authentication on HTTPS when
 * asked, plus headers, the User-Agent and session cookies taken from RequestParams. The GET
 * methods send the request and return the response body as one string. The POST methods write a
 * URL-encoded form body, then read the response to its end without using it. All of them depend on
 * RequestParams.setParametros having been called first, because headers, cookies, query string and
 * form fields all come from its static parameters.
 */
package net.calvitec.pdfbox.utils;

import es.gob.afirma.core.misc.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;

import net.calvitec.pdfbox.SignerActionApplet;
import net.calvitec.pdfbox.ssl.KeyManager;
import net.calvitec.pdfbox.ssl.SigaSSLSocketFactory;

/**
 * Utilidades de manejo de conexiones http.
 */
public class HttpUtils {

	/** Charset a utilizar en las peticiones http. */
	private static final String CHARSET_HTTP_REQUESTS = "UTF-8"; //$NON-NLS-1$

	/**
	 * Abre y configura la conexi&oacute;n con el servicio de consulta.
	 * 
	 * @param urlString
	 *            URL del servicio de consulta.
	 * @param withCertificate
	 *            A <code>true</code> si el usuario propociona un certificado
	 *            para autenticarse, a false en caso contrario.
	 * @param privateKeyEntry
	 *            <code>PrivateKeyEntry</code> con el par de claves correspondiente a
	 *            los certificados de firma y autenticaci&oacute;n.
	 * @return La conexi&oacute;n configurada.
	 * @throws Exception
	 *             Cuando una URL es inv&aacute;lida, no se puede acceder al recurso
	 *             demandado o debido a errores de E/S.
	 */
	public static HttpURLConnection obtenerConexion(
			final String urlString,
			final boolean withCertificate,
			final KeyStore.PrivateKeyEntry privateKeyEntry) throws Exception {

		// The scheme test is a case-sensitive prefix match on the raw string, so only URLs written
		// as "https..." take the branch that can install the client certificate.
		final boolean https = urlString.startsWith("https");
		final URL urlCanonical = new URL(urlString);

		HttpURLConnection conn = null;

		if (!https)	{
			conn = (HttpURLConnection) urlCanonical.openConnection();
		} else {
			conn = (javax.net.ssl.HttpsURLConnection) (urlCanonical.openConnection());

			// With withCertificate set, the TLS handshake uses a socket factory built from
			// privateKeyEntry so the server can authenticate the user; on plain HTTP both
			// withCertificate and privateKeyEntry are ignored.
			if (withCertificate) {
				((javax.net.ssl.HttpsURLConnection) conn).setSSLSocketFactory(
						new SigaSSLSocketFactory(new KeyManager(privateKeyEntry)));
			}
		}

		// Redirects are not followed, so a 3xx answer reaches the callers as the response itself.
		conn.setInstanceFollowRedirects(false);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Charset", CHARSET_HTTP_REQUESTS);
		conn.setRequestProperty("charset", CHARSET_HTTP_REQUESTS);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		final String userAgent = RequestParams.getParametro(RequestParams.APPLET_PARAM_USER_AGENT);
		final String cookieString = RequestParams.getCookieString();
		// Utilidades.trim returns null for null or blank strings, so a missing or whitespace-only
		// parameter leaves the header unset instead of sending an empty value.
		if (Utilidades.trim(userAgent) != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}

		if (Utilidades.trim(cookieString) != null) {
			conn.setRequestProperty("Cookie", cookieString);
		}
		// La consulta y las cookies pueden llevar el identificador de sesion, no se registran
		SignerActionApplet.log("Llamando a la URL: " + urlCanonical.getProtocol() + "://" //$NON-NLS-1$
				+ urlCanonical.getAuthority() + urlCanonical.getPath());
		SignerActionApplet.log("User-Agent: " + userAgent); //$NON-NLS-1$
		// getCookieString returns an empty string, not null, when no cookie pair is complete, so
		// isEmpty is enough here.
		SignerActionApplet.log("Cookies: " + (cookieString.isEmpty() ? "no" : "s\u00ed")); //$NON-NLS-1$

		return conn;
	}

	public static String getArchivoBase64(String url, boolean withCertificate, KeyStore.PrivateKeyEntry certChain) throws Exception  {

		String parametros = RequestParams.getParametrosSolicitud();
		// The query comes from getParametrosSolicitud, e.g. id=abc&token=xyz, and is appended
		// unencoded after a question mark, so url is expected to carry no query of its own.
		HttpURLConnection urlConnection = obtenerConexion(url + "?" + parametros, withCertificate, certChain);
        urlConnection.setRequestMethod("GET");

        // getErrorStream returns null until a request has failed, so in the usual case the body is
        // read through getInputStream, which is the call that actually sends the GET.
        InputStream errorStream = urlConnection.getErrorStream();
        if (null == errorStream) {
        	errorStream = urlConnection.getInputStream();
        }

        // Lee todo el flujo de entrada
        try (final BufferedReader responseReader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"))) {
            final StringBuilder builder = new StringBuilder();
            String line;
            // readLine strips line terminators, so a body "abc\ndef" comes back as "abcdef";
            // callers receive the content without its line breaks.
            while ((line = responseReader.readLine()) != null) {
                builder.append(line);
            }

            return builder.toString();
    	}

    }

    /**
     * Posts signData as form field firma[] together with the CSRF token under the fixed name
     * oak_csrf_token; the server's answer is not returned.
     */
    public static void postArchivoBase64(String url, String signData, boolean withCertificate, KeyStore.PrivateKeyEntry certChain) throws Exception {

		final HttpURLConnection urlConnection = HttpUtils.obtenerConexion(url, withCertificate, certChain);

        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");

        // Both values are URL-encoded with UTF-8, so characters such as + and = inside Base64
        // signature data reach the server intact.
        String parametros = "oak_csrf_token=" + URLEncoder.encode(RequestParams.getParametro(RequestParams.APPLET_PARAM_USER_CSRF), "UTF-8");
        parametros += "&firma[]=" + URLEncoder.encode(signData, "UTF-8");

        byte[] postData = parametros.getBytes();
        urlConnection.setRequestProperty("Content-Length", Integer.toString(parametros.length()));
        try (final OutputStream os = urlConnection.getOutputStream()) {
            os.write(postData);
            os.flush();
        }

        // Reading the response to its end is what completes the exchange; the builder's content is
        // then discarded.
        InputStream errorStream = urlConnection.getErrorStream();
        if (null == errorStream) {
        	errorStream = urlConnection.getInputStream();
        }

        // Leemos la respuesta para completar la peticion; su contenido no se usa.
        try (final BufferedReader responseReader = new BufferedReader(
        		new InputStreamReader(errorStream, "UTF-8"))) {
            final StringBuilder builder = new StringBuilder();
            String line;
            while ((line = responseReader.readLine()) != null) {
                builder.append(line);
            }

        }
    }

    /**
     * Always authenticates with certChain, and unlike getArchivoBase64 sends the URL exactly as
     * given, without adding the session query parameters.
     */
    public static String getArchivoThempus(String url, KeyStore.PrivateKeyEntry certChain) throws Exception  {
        HttpURLConnection urlConnection = HttpUtils.obtenerConexion(url, true, certChain);
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoOutput(true);

        // The complete URL is logged here, including any query string it carries.
        SignerActionApplet.log("URL GET: " + url);

        InputStream errorStream = urlConnection.getErrorStream();
        if (null == errorStream) {
        	errorStream = urlConnection.getInputStream();
        }

        try (final BufferedReader responseReader = new BufferedReader(
        		new InputStreamReader(errorStream, "UTF-8"))) {
            final StringBuilder builder = new StringBuilder();
            String line;
            while ((line = responseReader.readLine()) != null) {
                builder.append(line);
            }

            return builder.toString();
    	}

    }

    /**
     * Posts the signature along with the signer's certificate and the action fields the server
     * expects, then reads and discards the response.
     */
    public static void postArchivoThempus(String url, String signData, boolean withCertificate, KeyStore.PrivateKeyEntry certChain) throws Exception {

		final HttpURLConnection urlConnection = HttpUtils.obtenerConexion(url, withCertificate, certChain);

        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlConnection.setRequestProperty("Accept", "application/vnd.copperforest.oak+xml");
        // The Accept and Html-Root headers are added only for this request; the other headers set
        // just above repeat values obtenerConexion already applied.
        urlConnection.setRequestProperty("Html-Root", RequestParams.getParametro(RequestParams.APPLET_PARAM_USER_ROOT));

        // The certificate travels as Base64 of its DER encoding; status is fixed at "0" with an
        // empty status_error, so this path always reports success.
        String cert  = Base64.encode(certChain.getCertificate().getEncoded());
        String status = "0";
        String status_error = "";

        String parametros = "cert=" + URLEncoder.encode(cert, "UTF-8");
        parametros = parametros + "&status=" + URLEncoder.encode(status, "UTF-8");
        parametros = parametros + "&status_error=" + URLEncoder.encode(status_error, "UTF-8");
        parametros = parametros + "&firma[]=" + URLEncoder.encode(signData, "UTF-8");
        parametros = parametros + "&oak_action=" + URLEncoder.encode(RequestParams.getParametro(RequestParams.APPLET_PARAM_FORMAT), "UTF-8");

        // oak_sub_action is added only when SubOperation is present and non-empty, and its value
        // is appended without URL encoding.
        String sub_operation = RequestParams.getParametro(RequestParams.APPLET_PARAM_SUB_OPERATION);
        if (sub_operation != null && !sub_operation.equals("")) {
        	parametros = parametros + "&oak_sub_action=" + sub_operation;
        }

        // Se registran antes de incluir el token CSRF
        SignerActionApplet.log("Parámetros: " + parametros);

        // The field name is read from the CSRFName parameter, and both name and value go into the
        // body unencoded; nothing is added when the CSRF parameter is null or empty.
        String csrf_name = RequestParams.getParametro(RequestParams.APPLET_PARAM_USER_CSRF_NAME);
        String csrf = RequestParams.getParametro(RequestParams.APPLET_PARAM_USER_CSRF);
        if (csrf != null && !csrf.equals("")) {
	        parametros = parametros + "&" + csrf_name + "=" + csrf;
	    }

        byte[] postData = parametros.getBytes();
	    // Content-Length is the byte count of the final body, computed with the platform default
	    // charset that getBytes uses.
	    urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.length));
	    try (OutputStream os = urlConnection.getOutputStream()) {
	        os.write(postData);
	    }

        InputStream errorStream = urlConnection.getErrorStream();
        if (null == errorStream) {
        	errorStream = urlConnection.getInputStream();
        }

        try (final BufferedReader responseReader = new BufferedReader(
        		new InputStreamReader(errorStream, "UTF-8"))) {
            final StringBuilder builder = new StringBuilder();
            String line;
            while ((line = responseReader.readLine()) != null) {
                builder.append(line);
            }

    	}

    }

}
