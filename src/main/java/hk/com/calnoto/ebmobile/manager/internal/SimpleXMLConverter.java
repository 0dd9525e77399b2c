/*
 * Converts Retrofit request and response bodies to and from XML with a Simple XML Serializer.
 * fromBody reads the response stream into the requested class and wraps any exception in a
 * ConversionException. toBody writes the object as UTF-8 into an in-memory buffer and returns
 * those bytes tagged with an XML media type.
 */
package hk.com.calnoto.ebmobile.manager.internal;

import hk.com.calnoto.ebmobile.utils.EBLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * A Converter that uses SimpleXML for serialization.
 */
public class SimpleXMLConverter implements Converter {
    private static final String CHARSET = "UTF-8";
    /**
     * The charset in the content type matches the encoding the writer uses in toBody, so the
     * receiver decodes the bytes the same way they were written.
     */
    private static final String MIME_TYPE = "application/xml; charset=" + CHARSET;

    private final Serializer serializer;

    public SimpleXMLConverter() {
        // The default constructor uses a Persister with its default settings.
        this(new Persister());
    }

    public SimpleXMLConverter(Serializer serializer) {
        this.serializer = serializer;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            EBLog.d("SimpleXMLConverter", "fromBody " + ((Class)type).getSimpleName());
            // The Type must be a plain Class. A parameterized type fails the cast with
            // ClassCastException, which the catch turns into a ConversionException.
            return serializer.read((Class<?>) type, body.in());
        } catch (Exception e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        OutputStreamWriter writer = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writer = new OutputStreamWriter(out, CHARSET);
            serializer.write(object, writer);
            // Flushing moves buffered characters from the writer into the byte stream before it is
            // copied. Without it the returned bytes could be cut short.
            writer.flush();
            return new TypedByteArray(MIME_TYPE, out.toByteArray());

        } catch (Exception e) {
            // Serialization errors are rethrown as an unchecked AssertionError, because toBody
            // declares no checked exception.
            throw new AssertionError(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
