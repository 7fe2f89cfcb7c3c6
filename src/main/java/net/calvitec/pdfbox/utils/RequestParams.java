/*
 * Holds the parameters handed to the applet as properties-format text and exposes them to the rest
 * of the code through static getters. setParametros parses the text into shared static state, and
 * every getter reads that state. It must therefore be called before any other method, or lookups
 * return null. The derived helpers build the cookie header, the GET query string and
 * newline-separated parameter text from those values. Missing values are dropped in the cookie
 * string but appear as the text null in the query and parameter texts.
 */
package net.calvitec.pdfbox.utils;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Clase para manejar todos los par&aacute;metros enviados por el formulario al applet.
 */
public class RequestParams {

	/**
	 * Keys such as this one are looked up case-sensitively in the parsed properties, so the text
	 * passed to setParametros must use exactly these spellings.
	 */
	public static final String APPLET_PARAM_OPERATION = "Operation";
	
	public static final String APPLET_PARAM_SUB_OPERATION = "SubOperation";

	/**
	 * Par&aacute;metro con el <i>User Agent</i> que hay que utilizar en las peticiones http.
	 */
	public static final String APPLET_PARAM_USER_AGENT = "UserAgent";

	/**
	 * Par&aacute;metro con el <i>Keystore</i> obtenido del certificado del navegador.
	 */
	public static final String APPLET_PARAM_USER_KEYSTORE = "Keystore";

	public static final String APPLET_PARAM_USER_SESSION_ID = "SessionId";

	public static final String APPLET_PARAM_USER_SESSION_NAME = "SessionName";

	public static final String APPLET_PARAM_USER_LAST_REFRESH = "LastRefresh";

	public static final String APPLET_PARAM_USER_LAST_REFRESH_NAME = "LastRefreshName";

	public static final String APPLET_PARAM_USER_ROOT = "HtmlRoot";
	
	public static final String APPLET_PARAM_USER_ROOT_GET = "HtmlRootGet";
	
	public static final String APPLET_PARAM_USER_ROOT_POST = "HtmlRootPost";

	public static final String APPLET_PARAM_SIGNATURE_ALGORITHM = "Algorithm";

	public static final String APPLET_PARAM_DOCUMENT_SOURCE = "Source";

	/**
	 * Names the form field that carries the CSRF value in postArchivoThempus; the value itself is
	 * read from the CSRF key.
	 */
	public static final String APPLET_PARAM_USER_CSRF_NAME = "CSRFName";

	public static final String APPLET_PARAM_USER_CSRF = "CSRF";

	public static final String APPLET_PARAM_GFX_BACKGROUND = "gfx.background";

	public static final String APPLET_PARAM_GFX_ICON = "gfx.icon";

	public static final String APPLET_PARAM_GFX_PROGRESS_BAR = "gfx.progressbar";

	public static final String APPLET_PARAM_GFX_TITLE = "gfx.title";

	public static final String APPLET_PARAM_ERRORS_ENABLED = "errors.enabled";

	public static final String APPLET_PARAM_FIREFOX_KEYSTORE = "firefox.keystore";
	
	public static final String APPLET_PARAM_FORMAT = "format";
	
	public static final String APPLET_PARAM_NIF_GESTOR = "NifGestor";

	public static final String APPLET_PARAM_FORZAR_CERTFICICADO_PETICION = "RequestCert";
	
	public static final String APPLET_PARAM_MODE = "mode";
	
	public static final String APPLET_PARAM_HEADLESS = "headless";
	
	public static final String APPLET_PARAM_HTTPS = "https";
	
	public static final String APPLET_PARAM_FILTER = "filter";
	
	public static final String APPLET_PARAM_LAUNCH = "Launch";
	
	public static final String APPLET_PARAM_DISTINTO_CERT = "DistintoCert";
	
	public static final String PDFBOX_POSICION_X = "pdfbox.posicionX";
	
	public static final String PDFBOX_POSICION_Y = "pdfbox.posicionY";
	
	public static final String PDFBOX_ANCHO = "pdfbox.ancho";
	
	public static final String PDFBOX_ALTO = "pdfbox.alto";
	
	public static final String APPLET_DEBUG = "debug";
	
	public static final String URL_CSV = "UrlCsv";
	
	
	/**
	 * Shared by all callers and replaced wholesale on each setParametros call; it is null until
	 * the first call, and getParametro treats that as every key being absent.
	 */
	private static Properties parametrosRequest;
	
	/** Cadena original de parametros, tal como se recibio. */
	private static String parametrosString;

	public static Properties getParametros() {
		return parametrosRequest;
	}


	/**
	 * Returns null both for absent keys and before setParametros has run.
	 */
	public static String getParametro(final String clave) {
		return parametrosRequest!=null?parametrosRequest.getProperty(clave):null;
	}
	
	/**
	 * Boolean.parseBoolean accepts only "true" in any letter case, so "TRUE" gives true while
	 * null, "1" or "yes" give false.
	 */
	public static boolean getParametroBoolean(final String clave) {
		String parametro  = getParametro(clave);
		boolean isBoolean = false;
		try {
			isBoolean = Boolean.parseBoolean(parametro);
		}
		catch (Exception ignored) {}
		
		return isBoolean;
	}
	
	/**
	 * Missing or non-numeric values fall back to 0, e.g. "42" gives 42 but null or "4.2" gives 0,
	 * so callers cannot tell a real 0 from an absent value.
	 */
	public static int getParametroEntero(final String clave) {
		String parametro  = getParametro(clave);
		int entero = 0;
		try {
			entero = Integer.parseInt(parametro);
		}
		catch (Exception ignored) {}
		
		return entero;
	}


	/**
	 * A fresh Properties replaces the old one before parsing, so parameters from an earlier call
	 * never survive; a null conf leaves it empty, and parsing exceptions are swallowed.
	 */
	public static void setParametros(String conf) {
		parametrosString = conf;
		
		parametrosRequest = new Properties();
		try {
			if(conf != null)
				parametrosRequest.load(new StringReader(conf));
		}
		catch (Exception e) {
			// Si no se pueden parsear los parámetros de configuración, se ignoran.
			
		}
		
		
	}
	
	
	/**
	 * 
	 * @return String dividido por '\n' con todos los parametros recogidos, adicionando
	 * https y filter en el caso de que estos estén definidos.
	 */
	public static final String getParametrosCompletosString() {
		// Starts from the raw text as received; if setParametros was given null, neither lookup
		// succeeds and null is returned.
		String parametros = parametrosString;
		
		if (Utilidades.trim(getParametro(APPLET_PARAM_HTTPS)) != null) {
            // Agregamos el parametro https
            parametros += "\n" + APPLET_PARAM_HTTPS + "=" + getParametro(APPLET_PARAM_HTTPS);
        }
        if (Utilidades.trim(getParametro(APPLET_PARAM_FILTER)) != null) {
            // Agregamos el parametro filter
        	parametros += "\n" + APPLET_PARAM_FILTER + "=" +
                    	  getParametro(APPLET_PARAM_FILTER);
        }
        
        return parametros;
	}
	
	
	/**
	 * Builds up to two name=value pairs joined by "; ", each URL-encoded: with SessionName sid,
	 * SessionId abc, LastRefreshName lr and LastRefresh 123 the result is sid=abc; lr=123. A pair
	 * is dropped unless both its name and value are non-empty, and the result is "" when neither
	 * qualifies.
	 */
	public static String getCookieString() throws Exception {
		
		String sessionName = getParametro(APPLET_PARAM_USER_SESSION_NAME);
		String sessionId = getParametro(APPLET_PARAM_USER_SESSION_ID);
		String refreshName = getParametro(APPLET_PARAM_USER_LAST_REFRESH_NAME);
		String refreshTime = getParametro(APPLET_PARAM_USER_LAST_REFRESH);

		String cookieString = "";
		
		if (sessionName != null && !sessionName.equals("") && sessionId != null  && !sessionId.equals("")) {
			if (!cookieString.equals(""))
				cookieString += "; ";
			cookieString += URLEncoder.encode(sessionName, "UTF-8") + "=" + URLEncoder.encode(sessionId, "UTF-8");
		}
		
		if (refreshName != null && !refreshName.equals("") && refreshTime != null  && !refreshTime.equals("")) {
			if (!cookieString.equals(""))
				cookieString += "; ";
			cookieString += URLEncoder.encode(refreshName, "UTF-8") + "=" + URLEncoder.encode(refreshTime, "UTF-8");
		}

		return cookieString;		
	}

	/**
	 * Values are concatenated unencoded, and a missing parameter turns into the text null, e.g.
	 * id=null&token=xyz.
	 */
	public static String getParametrosSolicitud() {
		String parametros = "id=" + getParametro(APPLET_PARAM_USER_SESSION_ID) +
				  			"&token=" + getParametro(APPLET_PARAM_USER_CSRF);
		return parametros;
	}
	
	/**
	 * Produces the same key=value lines that setParametros parses, so the result can be fed back
	 * as parameter text; missing values appear as the word null, while the https and filter lines
	 * are added only when their values are non-blank.
	 */
	public static String getExtraParamsCertificado() {
		String certificateExtraProperties = "UserAgent=" + RequestParams.getParametro(RequestParams.APPLET_PARAM_USER_AGENT) + "\n" +					
				"Operation="+RequestParams.getParametro(RequestParams.APPLET_PARAM_OPERATION)+"\n" +					
				"Algorithm="+RequestParams.getParametro(RequestParams.APPLET_PARAM_SIGNATURE_ALGORITHM)+"\n" +
				"format="+RequestParams.getParametro(RequestParams.APPLET_PARAM_FORMAT)+"\n" +
				"mode="+RequestParams.getParametro(RequestParams.APPLET_PARAM_MODE)+"\n" +
				"headless="+RequestParams.getParametro(RequestParams.APPLET_PARAM_HEADLESS)+"\n" +
				"errors.enabled="+RequestParams.getParametro(RequestParams.APPLET_PARAM_ERRORS_ENABLED);
		if (Utilidades.trim(RequestParams.getParametro(RequestParams.APPLET_PARAM_HTTPS)) != null) {
			certificateExtraProperties += "\n" + 
										  RequestParams.APPLET_PARAM_HTTPS + "=" +
										  RequestParams.getParametro(RequestParams.APPLET_PARAM_HTTPS);
		}
		if (Utilidades.trim(RequestParams.getParametro(RequestParams.APPLET_PARAM_FILTER)) != null) {
			certificateExtraProperties += "\n" + 
										  RequestParams.APPLET_PARAM_FILTER + "=" +
					  					  RequestParams.getParametro(RequestParams.APPLET_PARAM_FILTER);
		}
		return certificateExtraProperties;			
	}
}
