package net.calvitec.pdfbox;

import es.gob.afirma.core.misc.Base64;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Ventana que muestra el progreso del proceso de firma y, al cerrarse, los errores
 * o el mensaje final.
 */
public class MiniAfirmaWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	/** Fondo de la ventana; sobre &eacute;l se sit&uacute;a la barra de progreso. */
	private final JLabel fondo = new JLabel();

	private final JProgressBar barraProgreso = new JProgressBar(0, 100);

	private final List<String> errores = new ArrayList<>();

	private boolean erroresHabilitados;

	private String mensajeExito;

	public MiniAfirmaWindow() {
		setResizable(false);
		// A null layout lets setBounds place the bar at fixed coordinates over the background
		// image.
		fondo.setLayout(null);
		// This is the default size when no background is set. The default bar fits with even
		// margins: 20 + 360 + 20 = 400 wide and 25 + 30 + 25 = 80 high.
		fondo.setPreferredSize(new Dimension(400, 80));
		barraProgreso.setBounds(20, 25, 360, 30);
		barraProgreso.setStringPainted(true);
		fondo.add(barraProgreso);
		setContentPane(fondo);
	}

	public void setTrayIconB64(String iconoB64) {
		BufferedImage icono = decodificarImagen(iconoB64);
		if (icono != null) {
			setIconImage(icono);
		}
	}

	/**
	 * La ventana toma el tama&ntilde;o de la imagen de fondo.
	 */
	public void setBackgroundB64(String fondoB64) {
		BufferedImage imagen = decodificarImagen(fondoB64);
		if (imagen != null) {
			fondo.setIcon(new ImageIcon(imagen));
			// Only the preferred size changes here; open() applies it through pack().
			fondo.setPreferredSize(new Dimension(imagen.getWidth(), imagen.getHeight()));
		}
	}

	public void setProgressBarBounds(int x, int y, int ancho, int alto) {
		barraProgreso.setBounds(x, y, ancho, alto);
	}

	/**
	 * Muestra la ventana centrada, sin errores ni mensaje de una operaci&oacute;n anterior.
	 */
	public void open() {
		// Clear state first so errors or a message from a previous operation are not shown again.
		errores.clear();
		mensajeExito = null;
		setProgress(0, "");
		// Pack before centring so centring uses the final size.
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public void setProgress(int porcentaje, String texto) {
		barraProgreso.setValue(porcentaje);
		barraProgreso.setString(texto);
	}

	public void setEnableErrors(boolean habilitados) {
		erroresHabilitados = habilitados;
	}

	public void addError(String error) {
		errores.add(error);
	}

	public void setSuccessMensaje(String mensaje) {
		mensajeExito = mensaje;
	}

	/**
	 * Muestra los errores, si los hay y est&aacute;n habilitados, o si no el mensaje final,
	 * y libera la ventana.
	 */
	public void close() {
		// Errors take precedence over the success message. With errors disabled, the success
		// message is shown even if errors were collected.
		if (erroresHabilitados && !errores.isEmpty()) {
			JOptionPane.showMessageDialog(this, String.join("\n", errores), getTitle(), JOptionPane.ERROR_MESSAGE);
		} else if (mensajeExito != null) {
			JOptionPane.showMessageDialog(this, mensajeExito, getTitle(), JOptionPane.INFORMATION_MESSAGE);
		}
		dispose();
	}

	/** Devuelve null si la cadena no es una imagen en Base64. */
	private static BufferedImage decodificarImagen(String imagenB64) {
		// Null, invalid Base64 and unreadable data all give null. ImageIO.read also gives null for
		// formats it does not recognise.
		try {
			return ImageIO.read(new ByteArrayInputStream(Base64.decode(imagenB64)));
		} catch (Exception e) {
			return null;
		}
	}

}
