/*
 * Re-indents XML bytes by running an identity transform set to a two-space indent, with one
 * transformer shared by all callers. init builds it lazily on first use. The synchronized
 * prettyPrint methods set the output encoding and then call prettyPrintByteArray, so the shared
 * transformer and its encoding are used by one thread at a time. prettyPrintWithoutXmlTag also
 * cuts off whatever the output holds before the input's opening characters.
 */
package beldetia.marvin.io.formats.cml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class MrvPrettyPrinter {
    private static TransformerFactory factory = null;

    private static Transformer transformer = null;
    
    /**
     * Lets init build the factory and transformer once. init is reached only from synchronized
     * methods.
     */
    private static boolean isInitialized = false;
   
    private static void init() throws TransformerConfigurationException {
        if (!isInitialized) {
            factory = TransformerFactory.newInstance();
            factory.setAttribute("indent-number", 2);
            transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                    "2");
            isInitialized = true;
        }
    }

    public static synchronized ByteArrayOutputStream prettyPrint(ByteArrayOutputStream bout, String encoding) throws TransformerException {
        init();
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        return prettyPrintByteArray(bout.toByteArray());
    }

    private static ByteArrayOutputStream prettyPrintByteArray(byte[] in) throws TransformerException {
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
        // line.separator is set to "\n" for the transform and restored in finally. If a
        // SecurityException refuses the change, the transform runs with the current separator and
        // nothing is restored.
        String orig = System.getProperty("line.separator");
        boolean setLineEndingSuccessfull = false;
        try {
            try {
                System.setProperty("line.separator", "\n");
                setLineEndingSuccessfull = true;
            } catch (SecurityException sex) {
            }
            StreamResult result = new StreamResult(resultStream);
            StreamSource source = new StreamSource(new ByteArrayInputStream(in));
            transformer.transform(source, result);
        } finally {
            if (setLineEndingSuccessfull) {
               System.setProperty("line.separator", orig);
            }
        }
        return resultStream;
    }
    
    public static synchronized byte[] prettyPrint(byte[] mrv, String encoding) throws TransformerException {
        init();
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        return prettyPrintByteArray(mrv).toByteArray();
    }
    
    public static byte[] prettyPrintWithoutXmlTag(byte[] mrv, String encoding) throws TransformerException {
        Charset charset = Charset.forName(encoding);
        // The input's first five characters, re-encoded, are searched for in the output, and any
        // bytes before the first hit are dropped. Input shorter than five characters makes
        // substring throw StringIndexOutOfBoundsException.
        byte[] first5 = new String(mrv, charset).substring(0, 5).getBytes(charset);
        byte[] result = prettyPrint(mrv, encoding);
        int index = 0;
        for(int i = 0; i < (result.length-first5.length); i++) {
            int size = 0;
            for(int j = 0; j < first5.length; j++) {
                if(result[i+j] == first5[j]) {
                    size++;
                }
            }
            // If no offset matches, index stays 0 and the whole output is returned.
            if(size == first5.length) {
                index = i;
                break;
            }
        }
        return Arrays.copyOfRange(result, index, result.length);
    }
}
