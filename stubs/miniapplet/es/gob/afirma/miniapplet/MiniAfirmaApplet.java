/*
 * SUSTITUTO (stand-in) del MiniApplet de @firma, que ningún repositorio publica.
 * Solo tiene los miembros que llama SignerActionApplet. El almacén de certificados
 * del usuario es un PKCS#12 indicado por las propiedades del sistema "miniapplet.keystore"
 * y "miniapplet.keystore.password"; la firma la hace el firmador de afirma-core/afirma-crypto-pdf.
 */
package es.gob.afirma.miniapplet;

import es.gob.afirma.core.AOCancelledOperationException;
import es.gob.afirma.core.AOException;
import es.gob.afirma.core.misc.Base64;
import es.gob.afirma.core.signers.AOSigner;
import es.gob.afirma.core.signers.AOSignerFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

public class MiniAfirmaApplet {

	/** Marca que indica que no quedan m&aacute;s fragmentos del resultado. */
	private static final String FIN_DATOS = "%%EOF%%";

	private static final int TAMANO_FRAGMENTO = 65536;

	private boolean stickySignatory;

	private KeyStore.PrivateKeyEntry claveElegida;

	private final StringBuilder datos = new StringBuilder();

	/** Parte del resultado de la firma a&uacute;n no entregada. */
	private String pendiente = "";

	public void setStickySignatory(boolean sticky) {
		stickySignatory = sticky;
		if (!sticky) {
			claveElegida = null;
		}
	}

	/**
	 * @return El certificado elegido, codificado en DER y en Base64.
	 */
	public String selectCertificate(String extraParams) throws Exception {
		Properties params = new Properties();
		params.load(new StringReader(extraParams));
		return Base64.encode(elegirClave(params).getCertificate().getEncoded());
	}

	public KeyStore.PrivateKeyEntry selectPrivateKey(Properties params) throws Exception {
		return elegirClave(params);
	}

	public void addData(String dataB64) {
		datos.append(dataB64);
	}

	/**
	 * Firma los datos a&ntilde;adidos con la clave elegida. El resultado, certificado y firma
	 * en Base64 separados por "|", se entrega por fragmentos: este es el primero, y
	 * getRemainingData da los siguientes.
	 */
	public String sign(String algorithm, String format, String extraParams) throws Exception {
		AOSigner firmador = AOSignerFactory.getSigner(format);
		if (firmador == null) {
			throw new AOException("Formato de firma no soportado: " + format);
		}
		Properties opciones = new Properties();
		opciones.load(new StringReader(extraParams));
		byte[] firma = firmador.sign(Base64.decode(datos.toString()), algorithm,
				claveElegida.getPrivateKey(), claveElegida.getCertificateChain(), opciones);
		datos.setLength(0);
		pendiente = Base64.encode(claveElegida.getCertificate().getEncoded()) + "|" + Base64.encode(firma);
		return getRemainingData();
	}

	public String getRemainingData() {
		if (pendiente.isEmpty()) {
			return FIN_DATOS;
		}
		String fragmento = pendiente.substring(0, Math.min(TAMANO_FRAGMENTO, pendiente.length()));
		pendiente = pendiente.substring(fragmento.length());
		return fragmento;
	}

	/**
	 * Con "headless=true" y una sola clave en el almac&eacute;n, se toma sin preguntar;
	 * si no, el usuario la elige de una lista.
	 */
	private KeyStore.PrivateKeyEntry elegirClave(Properties params) throws Exception {
		if (stickySignatory && claveElegida != null) {
			return claveElegida;
		}
		char[] password = System.getProperty("miniapplet.keystore.password", "").toCharArray();
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(System.getProperty("miniapplet.keystore"))) {
			almacen.load(is, password);
		}
		List<String> alias = new ArrayList<>();
		List<String> opciones = new ArrayList<>();
		for (String a : Collections.list(almacen.aliases())) {
			if (almacen.isKeyEntry(a)) {
				alias.add(a);
				opciones.add(a + " - " + ((X509Certificate) almacen.getCertificate(a)).getSubjectX500Principal());
			}
		}
		int elegido = 0;
		if (params == null || !Boolean.parseBoolean(params.getProperty("headless")) || alias.size() != 1) {
			Object opcion = JOptionPane.showInputDialog(null, "Seleccione un certificado", "Certificados",
					JOptionPane.QUESTION_MESSAGE, null, opciones.toArray(), opciones.get(0));
			if (opcion == null) {
				throw new AOCancelledOperationException("No se ha seleccionado un certificado");
			}
			elegido = opciones.indexOf(opcion);
		}
		claveElegida = (KeyStore.PrivateKeyEntry) almacen.getEntry(alias.get(elegido), new KeyStore.PasswordProtection(password));
		return claveElegida;
	}

}
