package net.calvitec.pdfbox.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Clase que realiza operaciones sobre cadenas de caracteres, y maneja la
 * conversi&oacute;n de certificados.
 */
public class Utilidades {

	/**
	 * Marker text for an error reply; it must match the start of the server's JSON byte for byte,
	 * with no spaces after "{".
	 */
	private static final String ES_JSON_ERROR_HTTP = "{\"result\":\"error\""; //$NON-NLS-1$

	private static final String INICIO_JSON_ERROR_HTTP =  "\"message\":\""; //$NON-NLS-1$

	private static final String FIN_JSON_ERROR_HTTP =  "\""; //$NON-NLS-1$

	private static final String INICIO_SERIALNUMBER_CERTIFICADO = "SERIALNUMBER="; //$NON-NLS-1$

	private static final String FIN_SERIALNUMBER_CERTIFICADO = ","; //$NON-NLS-1$

	/**
	 * Elimina espacios en blanco por delante y por detr&aacute;s de la cadena.
	 *
	 * @param cadena Cadena a la que se le deben eliminar los espacios.
	 * @return Cadena sin espacios en blanco por delante y por detr&aacute;s.
	 */
	public static String trim(String cadena) {
		// Blank text becomes null, so callers can test "trim(x) != null" to mean non-null and
		// non-blank.
		String cadenaTrim = cadena;
		if (cadenaTrim != null) {
			cadenaTrim = cadenaTrim.trim();
			if (cadenaTrim.length() == 0) cadenaTrim = null;
		}
		return cadenaTrim;
	}

	public static Logger getLogger(Class<?> clase) {
		return Logger.getLogger(clase.getName());
	}

	/**
	 * Determina si una cadena es una respuesta de tipo error del servidor web
	 * al realizar una petici&oacute;n Ajax. La respuesta de error es la
	 * siguiente:
	 * <code>{"result":"error", "message": "MENSAJE_DE_ERROR", "exception": "EXCEPCION INFORMATIVA", "timestamp": TIMESTAMP"}</code>
	 *
	 * @param respuesta Cadena de caracteres que se debe comprobar si es una
	 *                  notificaci&oacute;n de error.
	 * @return <code>true</code> si la cadena es un error y <code>false</code> en
	 *          caso contrario.
	 */
	public static boolean cadenaEsError(String respuesta) {
		// The prefix is checked on the untrimmed reply, so leading whitespace makes it not count
		// as an error.
		return trim(respuesta) != null && respuesta.startsWith(ES_JSON_ERROR_HTTP);
	}

	/**
	 * Obtiene el mensaje de error de una respuesta de error del servidor web
	 * al realizar una petici&oacute;n Ajax. La respuesta de error debe ser la
	 * siguiente:
	 * <code>{"result":"error", "message": "MENSAJE_DE_ERROR", "exception": "EXCEPCION INFORMATIVA", "timestamp": TIMESTAMP"}</code>
	 *
	 * @param respuesta Cadena de caracteres con la respuesta de error.
	 * @return Mensaje de error de la respuesta de error.
	 */
	public static String cadenaGetError(String respuesta) {
		String mensajeError = null;
		if (Utilidades.cadenaEsError(respuesta)) {
			// The message runs from after "message":" to the next quote, so the fields that follow
			// it are left out.
			final int inicioMensaje = respuesta.indexOf(INICIO_JSON_ERROR_HTTP) + INICIO_JSON_ERROR_HTTP.length();
			mensajeError = respuesta.substring(inicioMensaje, respuesta.indexOf(FIN_JSON_ERROR_HTTP, inicioMensaje));
		}
		return mensajeError;
	}

	/**
	 * Convierte un byte[] codificado en X509V3 a un X509Certificate
	 *
	 * @param certificado Certificado X509V3
	 * @return El certificado
	 */
	public static X509Certificate getCertificado(byte[] certificado) {
		X509Certificate certDecoded = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(certificado);
			CertificateFactory cf = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			certDecoded = (X509Certificate) cf.generateCertificate(bais);
		} catch (CertificateException ce) {
			// Unparseable bytes give null instead of an exception; a null array is not handled by
			// this catch.
			certDecoded = null;
		}
		return certDecoded;
	}

	/**
	 * Obtiene el NIF del <i>Subject</i> de un certificado X509.
	 *
	 * @param certificado Certificado X509V3 codificado.
	 * @return NIF contenido en el certificado o null si no se pudo obtener.
	 */
	public static String getNifCertificado(byte[] certificado) {

		X509Certificate certificadoX509 = getCertificado(certificado);
	  	String nif = null;
	 	if (certificadoX509 != null) {
	 		nif = Utilidades.devuelveNifCadena(certificadoX509.getSubjectDN().toString());
	 	}
	 	return nif;
	}

	/**
	 * Obtiene el Common Name (CN) de un certificado X509.
	 *
	 * @param certificado Certificado X509V3 codificado.
	 * @return Nombre del poseedor del certificado o null si no se pudo obtener.
	 */
	public static String getNombreCertificado(byte[] certificado) {

		X509Certificate x509Certificate = getCertificado(certificado);
	  	String nombre = null;
	 	if (x509Certificate != null) {
	 		try {
	 			final JcaX509CertificateHolder certHolder = new JcaX509CertificateHolder(x509Certificate);
	 			// Only the first CN is used; if there is none, the index error is caught and the
	 			// result stays null.
	 			final RDN[] cnArray = certHolder.getSubject().getRDNs(BCStyle.CN);
	 			nombre = IETFUtils.valueToString(cnArray[0].getFirst().getValue());
	 		}
	 		catch (Exception e) {
	 			// No se hace nada, nombre permanece a null
	 		}
	 	}
	 	return nombre;
	}

	/**
	 * The patterns are tried from most to least specific, and the first match wins.
	 */
	public static String devuelveNifCadena(String cadenaNif) {
	 	// Buscamos el campo SERIAL
	 	String nifEncontrado = extraerRegexpCadena("SERIALNUMBER=(([0-9]{8}[A-Z]{1})|([LMXYZ]{1}[0-9]{7}[A-Z]{1}))", cadenaNif); //$NON-NLS-1$
	 	// Si no, buscamos el campo SERIAL con prefijo IDCES
	 	if (nifEncontrado == null) {
	 		nifEncontrado = extraerRegexpCadena("SERIALNUMBER=IDCES-(([0-9]{8}[A-Z]{1})|([LMXYZ]{1}[0-9]{7}[A-Z]{1}))", cadenaNif); //$NON-NLS-1$
	 	}
	 	// Si no hemos encontrado el campo SERIAL, buscamos un NIF en el campo CN
	 	if (nifEncontrado == null) {
	 		nifEncontrado = extraerRegexpCadena("CN=NOMBRE [^-]+ - NIF (([0-9]{8}[A-Z]{1})|([LMXYZ]{1}[0-9]{7}[A-Z]{1}))", cadenaNif); //$NON-NLS-1$
	 	}
	 	if (nifEncontrado == null) {
	 		nifEncontrado = extraerRegexpCadena("CN\\s*=\\s*(([0-9]{8}[A-Z]{1})|([LMXYZ]{1}[0-9]{7}[A-Z]{1}))", cadenaNif); //$NON-NLS-1$
	 	}
	 	return nifEncontrado;
	}

	public static String extraerRegexpCadena(String expRegular, String cadena) {
	 	Pattern pat = Pattern.compile(expRegular, Pattern.CASE_INSENSITIVE);
	 	Matcher mat = pat.matcher(cadena);
	 	String cadenaEncontrada = null;
	 	if (mat.find()) {
	 		int index = 1;
	 		// Only group 1 is returned, when the pattern has one.
	 		if (index<=mat.groupCount())
	 			cadenaEncontrada = mat.group(index);
	 	}
	 	return cadenaEncontrada;
    }

    public static String extraerCadena(String cadena, String inicioCadena, String finCadena) {
    	String valor = null;
    	if (trim(cadena) != null && cadena.contains(inicioCadena)) {
    		// Only the first occurrence of the start marker is used; a missing end marker makes
    		// indexOf return -1 and substring throw.
    		cadena = cadena.substring(cadena.indexOf(inicioCadena) + inicioCadena.length(), cadena.length());
    		valor = cadena.substring(0, cadena.indexOf(finCadena));
    	}
    	return valor;
    }


    /**
     * Builds a width x height image, paints a height x height QR code in its left corner and writes
     * the text to its right, so width must be greater than height for the text to show. Returns
     * null on encoding or image errors.
     */
    public static byte[] generateQRCode(String qrCodeText, int width, int height, String nombre) {

    	try {

			final Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
			hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			// A margin of 0 lets the code fill the full height x height square.
			hintMap.put(EncodeHintType.MARGIN, 0); /* default = 4 */
			final QRCodeWriter qrCodeWriter = new QRCodeWriter();
			final BitMatrix bitMatrix = qrCodeWriter.encode(qrCodeText, BarcodeFormat.QR_CODE, height, height, hintMap);

			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(bitMatrix, "png", byteArray);
			final byte[] pngData = byteArray.toByteArray();


			final BufferedImage bufferedOut = new BufferedImage(
	                width,
	                height,
	                BufferedImage.TYPE_INT_RGB);

			// Contexto grafico y metricas de la fuente para situar el texto
			final Graphics2D g2d = bufferedOut.createGraphics();
			// Metrics are taken before the 35-point font is set, so they belong to the default
			// font and only fix spacing. With ascent 12, the lines sit at y=44, 90 and 156.
			final FontMetrics fm = g2d.getFontMetrics();

			// Antes de escribir nada, pinto un fondo blanco
			g2d.setPaint(Color.white);
			g2d.fillRect(0, 0, width, height);

	        g2d.setRenderingHint(
	                RenderingHints.KEY_ALPHA_INTERPOLATION,
	                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

					g2d.setRenderingHint(
			                RenderingHints.KEY_ANTIALIASING,
			                RenderingHints.VALUE_ANTIALIAS_ON);

					g2d.setRenderingHint(
	                RenderingHints.KEY_COLOR_RENDERING,
	                RenderingHints.VALUE_COLOR_RENDER_QUALITY);

	        g2d.setRenderingHint(
	                RenderingHints.KEY_DITHERING,
	                RenderingHints.VALUE_DITHER_ENABLE);

	        g2d.setRenderingHint(
	                RenderingHints.KEY_FRACTIONALMETRICS,
	                RenderingHints.VALUE_FRACTIONALMETRICS_ON);

					g2d.setRenderingHint(
	                RenderingHints.KEY_INTERPOLATION,
	                RenderingHints.VALUE_INTERPOLATION_BILINEAR);

	        g2d.setRenderingHint(
	                RenderingHints.KEY_RENDERING,
	                RenderingHints.VALUE_RENDER_QUALITY);

	        g2d.setRenderingHint(
	                RenderingHints.KEY_STROKE_CONTROL,
	                RenderingHints.VALUE_STROKE_PURE);

	        g2d.setFont(new Font("Arial", Font.PLAIN, 35));
	        g2d.setColor(Color.BLACK);
	        g2d.drawString("Firmado por:", height + 15, (fm.getAscent() * 2) + 20);
	        // drawString throws NullPointerException for a null name, and that is not caught here.
	        g2d.drawString(nombre, height + 15, (fm.getAscent() * 5) + 30);

	        g2d.setFont(new Font("Arial", Font.PLAIN, 35));
	        g2d.setColor(Color.BLACK);
	        g2d.drawString(qrCodeText, height + 15, (fm.getAscent() * 8) + 60);

			// Ahora pinto el QR con el mismo objeto gráfico
			final BufferedImage qrimage = ImageIO.read(new ByteArrayInputStream(pngData));
			g2d.drawImage(qrimage, 0, 0, height, height, null);

			// Liberar objeto
	        g2d.dispose();

	        ByteArrayOutputStream output = new ByteArrayOutputStream();
          // JPEG is written because TYPE_INT_RGB has no alpha channel.
          ImageIO.write(bufferedOut, "jpeg", output);
          output.flush();
          byte[] imageInByte = output.toByteArray();
          output.close();
          return imageInByte;

    	} catch (WriterException | IOException e) {
    		return null;
    	}

    }

}
