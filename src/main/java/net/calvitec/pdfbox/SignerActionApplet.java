/*
 * Runs a single signing session from start to finish. It reads the request parameters packed into
 * the first command-line argument and sets up and opens a progress window. It then obtains a
 * certificate and private key from the signing component, checks that the certificate's NIF
 * matches the expected one, downloads a PDF, signs it in the Adobe PDF format and posts the result
 * back to the same root address. The signing component and the window are static and shared across
 * the whole run. Local error flags decide which later stages still run, and failures are reported
 * to the window rather than thrown.
 */
package net.calvitec.pdfbox;

import es.gob.afirma.core.AOCancelledOperationException;
import es.gob.afirma.core.misc.Base64;
import es.gob.afirma.miniapplet.MiniAfirmaApplet;

import java.security.KeyStore;
import java.util.logging.Level;

import javax.swing.UIManager;

import net.calvitec.pdfbox.utils.HttpUtils;
import net.calvitec.pdfbox.utils.RequestParams;
import net.calvitec.pdfbox.utils.Utilidades;

public class SignerActionApplet {
    
    /**
     * Reassigned from the request parameters in main and used by log; until then the initial true
     * applies.
     */
    private static boolean DEBUG = true;
    
    private static final String VALOR_TITULO_DEFECTO = "PDFBox-Firma";
    
    /**
     * main relies on state this component keeps between calls: data loaded with addData is what
     * sign works on, and getRemainingData continues the output of sign.
     */
    private static final MiniAfirmaApplet applet = new MiniAfirmaApplet();
    
    /**
     * Failures are shown through addError, but they do not stop the flow; the local error and
     * errorPdf flags decide which stages still run.
     */
    private static final MiniAfirmaWindow ventanaAviso = new MiniAfirmaWindow();
    
    public static void main(String[] args) {
        try {
    		// Picks Nimbus when it is installed; any failure is swallowed and leaves the default
    		// look and feel in place.
    		for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
    		    if ("Nimbus".equals(info.getName())) {
    		        UIManager.setLookAndFeel(info.getClassName());
    		        break;
    		    }
    		}
    	} catch (Exception e) {
    	}
        
        // Set before any network call below so HTTPS connections made through the default handler
        // use these versions.
        System.setProperty("https.protocols", "TLSv1.2,TLSv1.1,TLSv1");
        
    	// Every parameter arrives packed in the first argument, so it must be present; without it
    	// args[0] throws before the window opens.
    	RequestParams.setParametros(args[0]);
    	
    	DEBUG = RequestParams.getParametroBoolean(RequestParams.APPLET_DEBUG);
		
		// Passed to both HTTP calls together with the key entry.
		boolean requestCert = RequestParams.getParametroBoolean(RequestParams.APPLET_PARAM_FORZAR_CERTFICICADO_PETICION);
    	
    	String certificate = null;
    	
    	boolean errorsEnabled = RequestParams.getParametroBoolean(RequestParams.APPLET_PARAM_ERRORS_ENABLED);
		
    	ventanaAviso.setEnableErrors(errorsEnabled);
		
    	String title = VALOR_TITULO_DEFECTO;
    	// The default title is used only when the parameter is absent; an empty value is still
    	// applied as the title.
    	if (RequestParams.getParametro(RequestParams.APPLET_PARAM_GFX_TITLE) != null) {
    		title = RequestParams.getParametro(RequestParams.APPLET_PARAM_GFX_TITLE);
    	}
    	ventanaAviso.setTitle(title);
    	
    	String icon = RequestParams.getParametro(RequestParams.APPLET_PARAM_GFX_ICON);
    	if (icon != null && icon.length() > 0) {
    		ventanaAviso.setTrayIconB64(icon);
    	}
    	
    	String background = RequestParams.getParametro(RequestParams.APPLET_PARAM_GFX_BACKGROUND);
    	if (background != null && background.length() > 0) {
    		ventanaAviso.setBackgroundB64(background);
    	}
    	
    	String progressBar = RequestParams.getParametro(RequestParams.APPLET_PARAM_GFX_PROGRESS_BAR);
    	if (progressBar != null && progressBar.length() > 0) {
    		// Needs at least four comma-separated integers, passed in order to
    		// setProgressBarBounds; "10,200,380,20" gives 10, 200, 380, 20. "10,200", a
    		// non-numeric part or a part with spaces leaves the bounds unchanged, and parts past
    		// the fourth are ignored.
    		String[] progressParts = progressBar.split(",");
    		if (progressParts.length >= 4) {
    			try {
    				ventanaAviso.setProgressBarBounds(Integer.parseInt(progressParts[0]), 
    						Integer.parseInt(progressParts[1]), 
    						Integer.parseInt(progressParts[2]), 
    						Integer.parseInt(progressParts[3]));
    			} catch (Exception e) {
    			}
    		}
    	}
		
		ventanaAviso.open();
    	
    	boolean error = false;
    	
        ventanaAviso.setProgress(10, "Comprobando almacén de certificados");
        
        applet.setStickySignatory(true);
        try {
            // The certificate comes back as Base64, which Base64.decode reads below. A
            // cancellation and any other failure both mark the run as failed, but execution still
            // goes on to the key lookup.
            certificate = applet.selectCertificate(RequestParams.getExtraParamsCertificado());
        } catch (AOCancelledOperationException e) {
            ventanaAviso.addError("No se ha seleccionado un certificado");
            error = true;
        } catch (Exception e) {
            ventanaAviso.addError("Falló al obtener el certificado");
            error = true;
        }
        
        KeyStore.PrivateKeyEntry entry = null;
        
        try {
			// This entry is later given to both HTTP calls. If the lookup fails, the entry stays
			// null and the error is only printed, not recorded in the window.
			entry = applet.selectPrivateKey(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        // When a different certificate is requested, the selection runs again and its result
        // replaces the first one, while the key entry chosen above is kept.
        if (RequestParams.getParametroBoolean(RequestParams.APPLET_PARAM_DISTINTO_CERT)) {
            applet.setStickySignatory(false);
            applet.setStickySignatory(true);

            try {
                certificate = applet.selectCertificate(RequestParams.getExtraParamsCertificado());
            } catch (AOCancelledOperationException e) {
                ventanaAviso.addError("No se ha seleccionado un certificado");
                error = true;
            } catch (Exception e) {
                ventanaAviso.addError("Falló al obtener el certificado");
                error = true;
            }
        }
        
        applet.setStickySignatory(true);
        
        ventanaAviso.setProgress(20, "Comprobando certificado");
        
        String nif = null;
        String nombre = null;

        // The identity checks run only when a certificate was obtained without error.
        if (!error && certificate != null) {
            try {
                nif = Utilidades.trim(Utilidades.getNifCertificado(Base64.decode(certificate)));
            } catch (Exception e) {

            }
            
            String nifGestor = Utilidades.trim(RequestParams.getParametro(RequestParams.APPLET_PARAM_NIF_GESTOR));
            // If the NIF cannot be read it stays null and fails the check, just as any mismatch
            // with the expected value does; the name is still read afterwards.
            if (nif == null || !nif.equals(nifGestor)) {
            	ventanaAviso.addError("El NIF no es válido");
                error = true;
            }
            
            try {
                // The name is used only in the QR caption. If reading it fails it stays null, and
                // string concatenation then prints "null" in that caption.
                nombre = Utilidades.trim(
                		Utilidades.getNombreCertificado(Base64.decode(certificate))
                		);
            } catch (Exception e) {

            }
        }

        if (!error) {
            try {
                // The same root is used both to download the PDF and to post the signed result.
                String htmlRoot = RequestParams.getParametro(RequestParams.APPLET_PARAM_USER_ROOT);
                
                ventanaAviso.setProgress(30, "Descargando archivo PDF");
                
                boolean errorPdf = false;
                
                String pdfBase64 = null;
                try {
                    pdfBase64 = HttpUtils.getArchivoBase64(htmlRoot, requestCert, entry);
                } catch (Exception e) {
                	ventanaAviso.addError("Falló al obtener el PDF");
                	errorPdf = true;
                }

                // A blank response, or one recognised as an error string, is reported with the
                // extracted error text; only other responses are loaded into the signer.
                if (!errorPdf && (Utilidades.trim(pdfBase64) == null || 
                		Utilidades.cadenaEsError(pdfBase64))) {
                	String errorMsg = Utilidades.cadenaGetError(pdfBase64);

                    ventanaAviso.addError("Error al obtener el PDF: " + errorMsg);

                	errorPdf = true;
                } else if (!errorPdf) {
                    ventanaAviso.setProgress(50, "Archivo PDF obtenido correctamente");
                    	
                    applet.addData(pdfBase64);
                }

                boolean esCertificado = false;

                StringBuilder enviar = null;
                
                if (!errorPdf) {
                	// The default options only allow signing PDFs that are already certified. The
                	// visible-signature options are added only when the URL_CSV parameter is not
                	// blank.
                	String signOptions = "allowSigningCertifiedPdfs=true";

                    String urlCsv = RequestParams.getParametro(RequestParams.URL_CSV);
                    if (Utilidades.trim(urlCsv) != null) {
                        byte[] imagenQr = Utilidades.generateQRCode(urlCsv, 1700, 200, nombre + " (" + nif + ")");
                          
                        // The rubric rectangle runs from (160,5) to (550,45) on page 1, so it is
                        // 390 wide and 40 tall in the signing component's page units.
                        signOptions = "allowSigningCertifiedPdfs=true\n" +
                                "signatureRubricImage=" + Base64.encode(imagenQr) +
                                "\nsignaturePositionOnPageLowerLeftX = 160\n" +
                                "signaturePositionOnPageLowerLeftY = 5\n" +
                                "signaturePositionOnPageUpperRightX = 550\n" +
                                "signaturePositionOnPageUpperRightY = 45\n" +
                                "layer2FontSize = 10\n" + 
                                "signaturePage = 1";
                    }

					ventanaAviso.setProgress(60, "Firmando archivo PDF");
                	
		            try {
		                // The algorithm comes from the request parameters. The returned text is
		                // the start of the output, and the loop below appends the rest.
		                enviar = new StringBuilder(applet.sign(RequestParams.getParametro(RequestParams.APPLET_PARAM_SIGNATURE_ALGORITHM), "Adobe PDF", signOptions));
		                
		                // Set only when sign returns normally. It gates the collection and upload
		                // below, so a cancelled or failed signature ends without a success
		                // message.
		                esCertificado = true;

	                    ventanaAviso.setProgress(70, "PDF firmado correctamente");
		            } catch (AOCancelledOperationException e) {
		                ventanaAviso.addError("No se ha seleccionado un certificado");
		            } catch (Exception e) {
		                ventanaAviso.addError("Falló al firmar el PDF");
		            }
                }

                log("FIN DE LA PRIMERA FIRMA");

                if (!errorPdf) {
                    log("FIRMANDO LOS DATOS");

                    if (esCertificado) {

                        // The signature arrives in chunks until the "%%EOF%%" marker
                        String resp = applet.getRemainingData();
                        // The marker itself is never appended, and the loop ends only when the
                        // marker is returned.
                        while (!"%%EOF%%".equals(resp)) {
                        	enviar.append(resp);
                            resp = applet.getRemainingData();
                        }
                        
                        // Keeps what follows the first "|". For "abc|XYZ" this gives "XYZ"; with
                        // no "|", indexOf returns -1 and the whole text is kept.
                        String datos = enviar.substring(enviar.indexOf("|") + 1);

                        log("INICIO ENVIO DE FIRMA");

	                    ventanaAviso.setProgress(70, "Enviando PDF firmado");
	                    
                        // The post is skipped when the trimmed result is empty, but the progress
                        // and success messages below are set in either case.
                        if (Utilidades.trim(datos) != null) {
                            HttpUtils.postArchivoBase64(htmlRoot, datos, requestCert, entry);
                        } 

                        ventanaAviso.setProgress(100, "Archivo PDF recibido correctamente");

                        ventanaAviso.setSuccessMensaje("Proceso completado correctamente");
                        
                        log("FIN ENVIO DE FIRMA");
                        log("FIN DE FIRMA CON CERTIFICADO");
                        
                    } else {
                        log("NO SE HA SELECCIONADO UN CERTIFICADO");
                    }
                }

            } catch (Exception e) {
                // Catches anything that escapes the download, sign and upload steps, including a
                // failure of postArchivoBase64, which has no handler of its own.
                e.printStackTrace();

                ventanaAviso.addError("Error inesperado");

                log("TERMINANDO" + e);
            }
        }
        
        // Reached after both the success path and the recorded-error paths.
        ventanaAviso.close();
        
        log("TERMINANDO");
    }
    
    /**
     * Writes at INFO level only when DEBUG is true.
     */
    public static void log(String cad) {
        if (DEBUG) {
            Utilidades.getLogger(SignerActionApplet.class).log(Level.INFO, cad);
        }
    }
    
}
