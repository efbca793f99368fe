/*
 * Runnable executed on Trans's worker thread that fetches a translation of one text into a target
 * language code. It sends the text to a remote HTTP service, reads the XML reply with a SAX
 * parser, and collects its character content. The result is then passed to Trans.setTranslated,
 * unless the thread was interrupted, in which case the "translation_interrupted" sentinel
 * suppresses the update.
 */
package net.allavan.angel;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class TranslateTask3 implements Runnable {
	private final Trans translate;
	private final String original;
	private final String from;
	private final String to;
    /**
     * Result under construction, written both by doTranslate and by the SAX handler's characters
     * callback.
     */
    private String ret;
    
	TranslateTask3(Trans translate, String original, String from, String to) {
		this.translate = translate;
		this.original = original;
		this.from = from;
		this.to = to;
	}
	
	public void run() {
		String trans = doTranslate(original, from, to);

		//Don't update a translation session that's been canceled while we were getting the translation.
		if(!trans.equals("translation_interrupted")) {
			translate.setTranslated(trans);
        }
	}
    
	private String doTranslate(String original, String from, String to) {

        	// Starts as the error text so that early returns and failures show it.
        	this.ret = translate.getResources().getString(R.string.translation_error);

			// The zh codes from ret_tl_str are renamed to the service's own names for Chinese.
			if(to.equals("zh-CN")) to = "zh-CHS";
			if(to.equals("zh-TW")) to = "zh-CHT";

			// For "ms" and "ur" no request is sent and the error text is returned.
			if(to.equals("ms") || to.equals("ur")) {
				return this.ret;

			}else{

				try{
            		// Thread.interrupted() also clears the flag; checking before and after the
            		// network call catches a cancel made either before the request or while it was
            		// running.
            		if(Thread.interrupted()) {throw new InterruptedException();}
            		String q = URLEncoder.encode(original, "UTF-8");
            		URL url = new URL("http://api.microsofttranslator.com/V2/Http.svc/Translate?appid=YOUR_APP_ID&from=&to="+to+"&text="+q);
            		InputStream stream = null;
            		if (url != null) {
            			stream = (InputStream) url.getContent();
            		}
            		SAXParserFactory spf = SAXParserFactory.newInstance();
            		// External entities and DTD loading are switched off, and features this parser
            		// does not know are skipped by disableFeature.
            		disableFeature(spf, "http://xml.org/sax/features/external-general-entities");
            		disableFeature(spf, "http://xml.org/sax/features/external-parameter-entities");
            		disableFeature(spf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            		SAXParser sp = spf.newSAXParser();
	            		sp.parse(stream, new DefaultHandler() {
	                		private final StringBuilder text = new StringBuilder();
	                		public void characters(char[] chars, int start, int length) {
	                   		// The parser may report the text in several chunks (around & or <);
	                   		// ret holds them all joined.
	                   		text.append(chars, start, length);
	                   		ret = text.toString();
	                	}
	            	});
	            		stream.close();

            		if(Thread.interrupted()) {throw new InterruptedException();}
         		} catch (InterruptedException e) {
            		this.ret = "translation_interrupted";
         		} catch (Exception e) {
            		// A failed request or reply shows the error text instead of the translation.
            		this.ret = translate.getResources().getString(R.string.translation_error);
         		}
	            return this.ret;
			}
     }

	private static void disableFeature(SAXParserFactory spf, String feature) {
		try {
			spf.setFeature(feature, false);
		} catch (Exception e) {
			// feature not recognized by this parser implementation
		}
	}
}
