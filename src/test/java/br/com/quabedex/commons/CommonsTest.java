/*
 * Tests the shared helpers directly, without Spring: CPF and CNPJ check digits, CPF normalizing,
 * removal of literal text, reading the first entry of a zip, and a QR code image read back with
 * ZXing.
 */
package br.com.quabedex.commons;

import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The utilities the screens rest on: CPF/CNPJ checks, CPF normalizing, unzipping an upload and the
 * two-factor QR code.
 */
class CommonsTest {

	@Test
	void cpfAndCnpjCheckDigits() {
		// By the CNPJ rule, 112223330001 weighted 5,4,3,2,9,8,7,6,5,4,3,2 sums to 102, and 102 mod
		// 11 = 3 gives 11 - 3 = 8. The second digit comes out as 1, so ending 82 breaks the second
		// digit and ending 91 breaks the first.
		assertTrue(ValidationUtil.isValidCnpjAndCpf("11222333000181"));
		assertTrue(ValidationUtil.isValidCnpjAndCpf("11.222.333/0001-81"));
		assertFalse(ValidationUtil.isValidCnpjAndCpf("11222333000182"));
		assertFalse(ValidationUtil.isValidCnpjAndCpf("11222333000191"));
		// For CPF 529982247, weights 10 down to 2 sum to 295, and 295 mod 11 = 9 gives 11 - 9 = 2.
		// Adding that 2 with weights 11 down to 2 gives 347, remainder 6, so the second digit is 5
		// and 26 fails.
		assertTrue(ValidationUtil.isValidCnpjAndCpf("529.982.247-25"));
		assertFalse(ValidationUtil.isValidCnpjAndCpf("52998224726"));
		// All-equal digits pass that arithmetic but must still be rejected, and 13 digits fit
		// neither the CPF nor the CNPJ length.
		assertFalse(ValidationUtil.isValidCnpjAndCpf("11111111111"));
		assertFalse(ValidationUtil.isValidCnpjAndCpf("1122233300018"));
	}

	@Test
	void normalizeCpfStripsPunctuationAndPadsLeadingZeros() {
		assertEquals("52998224725", StringUtil.normalizeCpf("529.982.247-25"));
		// 012.345.678-90 written without its leading zero
		assertEquals("01234567890", StringUtil.normalizeCpf("1234567890"));
		// A CPF with a wrong check digit normalizes to an empty string.
		assertEquals("", StringUtil.normalizeCpf("529.982.247-26"));
	}

	@Test
	void complementRemovesTheSecondStringAsLiteralText() {
		// Read as a regular expression, the dot would match any character and the parentheses
		// would form a group, so these cases only pass when the text is removed literally.
		assertEquals("100", StringUtil.complement("100.00", ".00"));
		assertEquals("1500 ", StringUtil.complement("1500 (mil e quinhentos)", "(mil e quinhentos)"));
	}

	@Test
	void unzipReturnsTheFirstEntry() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("status.csv"));
			out.write("linha1;ok\nlinha2;ok\n".getBytes(StandardCharsets.ISO_8859_1));
			out.closeEntry();
			out.putNextEntry(new ZipEntry("outro.csv"));
			out.write("nao".getBytes(StandardCharsets.ISO_8859_1));
			out.closeEntry();
		}
		assertEquals("linha1;ok\nlinha2;ok\n", InputStreamUtil.toString(
				ZipFile.unzip(new ByteArrayInputStream(zip.toByteArray())), StandardCharsets.ISO_8859_1));
	}

	@Test
	void qrCodeImageDecodesToTheContent() throws Exception {
		String url = "otpauth://totp/NeoSales:master@acme?secret=JBFHX9CSUMMI2IFV&issuer=NeoSales";
		byte[] png;
		// The image is downloaded through a mocked Vaadin UI set up by hand, because this class
		// runs without Spring. It is torn down in finally so no UI is left for other tests.
		MockVaadin.setup();
		try {
			Image img = new Image(QrCodeUtil.getQrCode(url), "QR CODE");
			UI.getCurrent().add(img);
			png = DownloadKt.download(img);
		} finally {
			MockVaadin.tearDown();
		}
		var image = ImageIO.read(new ByteArrayInputStream(png));
		// The PNG must be 400 pixels wide and must decode back to exactly the URL it was made
		// from.
		assertEquals(400, image.getWidth());
		String lido = new MultiFormatReader()
				.decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
		assertEquals(url, lido);
	}
}
