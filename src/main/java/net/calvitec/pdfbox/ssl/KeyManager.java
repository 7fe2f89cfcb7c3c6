/*
 * Presents one fixed private key and certificate chain to TLS. Every alias query returns the
 * single placeholder alias, and the key and chain lookups ignore the alias they are given, so any
 * alias resolves to the same identity.
 */
package net.calvitec.pdfbox.ssl;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class KeyManager implements X509KeyManager {

    PrivateKey pk;
    X509Certificate[] cert;
    String[] alias = {"alias"};

    public KeyManager(KeyStore.PrivateKeyEntry entry) {
        pk = entry.getPrivateKey();
        // The cast succeeds only when the array object itself is an X509Certificate[]; a
        // Certificate[] that merely holds X.509 certificates throws ClassCastException.
        cert = (X509Certificate[]) entry.getCertificateChain();
    }

    public String[] getClientAliases(String string, Principal[] ps) {
        return alias;
    }

    public String chooseClientAlias(String[] strings, Principal[] ps, Socket socket) {
        return alias[0];
    }

    public String[] getServerAliases(String string, Principal[] ps) {
        return alias;
    }

    public String chooseServerAlias(String string, Principal[] ps, Socket socket) {
        return alias[0];
    }

    public X509Certificate[] getCertificateChain(String string) {
        return cert;
    }

    public PrivateKey getPrivateKey(String string) {
        return pk;
    }

}
