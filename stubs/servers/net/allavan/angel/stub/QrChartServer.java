/*
 * STAND-IN, not part of the app: the chart server that MakeQr asks for a QR code
 * (/chart?cht=qr&chs=WxH&chl=TEXT). It encodes chl with ZXing and answers a PNG of that size.
 */
package net.allavan.angel.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class QrChartServer implements HttpHandler {

	public static void start() throws IOException {
		StubServers.serve("chart.apis.google.com", new QrChartServer());
	}

	public void handle(HttpExchange ex) throws IOException {
		String text = StubServers.param(ex, "chl");
		String[] size = String.valueOf(StubServers.param(ex, "chs")).split("x");
		if (text == null || !"qr".equals(StubServers.param(ex, "cht")) || size.length != 2) {
			StubServers.reply(ex, 400, "text/plain", "cht=qr, chs and chl are needed");
			return;
		}
		try {
			// Only cht, chs and chl are read; chld (error correction and margin) and choe, which
			// the chart API honours, are ignored here.
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < m.getHeight(); y++) {
				for (int x = 0; x < m.getWidth(); x++) {
					img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			StubServers.reply(ex, 200, "image/png", png.toByteArray());
		} catch (WriterException | NumberFormatException e) {
			StubServers.reply(ex, 400, "text/plain", e.toString());
		}
	}
}
