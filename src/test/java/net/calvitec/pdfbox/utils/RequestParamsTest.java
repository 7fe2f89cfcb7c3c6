/*
 * Checks how RequestParams.setParametros parses a newline-separated key=value string, and the
 * cookie string, certificate-selection parameters and single values derived from it.
 */
package net.calvitec.pdfbox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RequestParamsTest {

	@Test
	public void cookies() throws Exception {
		// Each call replaces the earlier parameters; the session cookie needs both SessionName and
		// SessionId, and pairs are joined with "; ".
		RequestParams.setParametros("SessionName=SID\nSessionId=abc\nLastRefreshName=LR\nLastRefresh=123");
		assertEquals("SID=abc; LR=123", RequestParams.getCookieString());
		RequestParams.setParametros("SessionName=SID\nLastRefreshName=LR\nLastRefresh=123");
		assertEquals("LR=123", RequestParams.getCookieString());
		RequestParams.setParametros("");
		assertEquals("", RequestParams.getCookieString());
	}

	@Test
	public void parametrosDelCertificado() {
		RequestParams.setParametros("headless=true");
		String extra = RequestParams.getExtraParamsCertificado();
		// headless is copied into the extra parameters, while https and filter appear only when
		// given.
		assertTrue(extra.contains("\nheadless=true\n"));
		assertFalse(extra.contains("https") || extra.contains("filter"));
		RequestParams.setParametros("https=true\nfilter=nonexpired:");
		assertTrue(RequestParams.getExtraParamsCertificado().endsWith("\nhttps=true\nfilter=nonexpired:"));
	}

	@Test
	public void valorNoAscii() {
		RequestParams.setParametros("gfx.title=Firma electrónica");
		// The accented character must come back unchanged.
		assertEquals("Firma electrónica", RequestParams.getParametro("gfx.title"));
	}

}
