/*
 * Retrofit converter factory that routes each body conversion to one of two delegate factories:
 * xml when the given annotations include Xml, otherwise json. Both directions go through choose,
 * so one annotation on a service method switches its request and response handling together.
 */
package io.qameta.to.tom.retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class JsonOrXmlConverterFactory extends Converter.Factory {

    private final Converter.Factory json;
    private final Converter.Factory xml;

    public JsonOrXmlConverterFactory(final Converter.Factory json, final Converter.Factory xml) {
        this.json = json;
        this.xml = xml;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(final Type type, final Annotation[] annotations,
                                                            final Retrofit retrofit) {
        // Response bodies are matched against the service method's annotations, which Retrofit
        // passes here.
        return choose(annotations).responseBodyConverter(type, annotations, retrofit);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(final Type type, final Annotation[] parameterAnnotations,
                                                          final Annotation[] methodAnnotations,
                                                          final Retrofit retrofit) {
        // Request bodies are matched on method annotations, not the parameter ones, so Xml must
        // sit on the method.
        return choose(methodAnnotations).requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
    }

    private Converter.Factory choose(final Annotation[] annotations) {
        // Example: a method annotated with Xml and GET picks xml; with only GET it falls back to
        // json.
        return Arrays.stream(annotations).anyMatch(Xml.class::isInstance) ? xml : json;
    }

}
