/*
 * Converts HTTP bodies to and from JSON with one codehaus Jackson ObjectMapper, for any Java type
 * except character sequences, byte arrays and Spring resources. Spring asks supports whether this
 * converter applies. It then calls readInternal or the generic read, and both turn their class or
 * type into a Jackson JavaType and share one private read. writeInternal streams the value through
 * a UTF-8 generator. Jackson parse and mapping errors are rewrapped as Spring's not-readable and
 * not-writable exceptions, while plain I/O errors pass through unchanged.
 */
package com.ralnoro.risk.server;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractGenericHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

/**
 * Reads and writes JSON (application/json and every application/*+json type) with codehaus
 * Jackson 1, whose annotations the services' representations carry; Spring 4.3's own JSON
 * converter is for Jackson 2. Text, bytes and files are left to Spring's other converters.
 */
public class JacksonHttpMessageConverter extends AbstractGenericHttpMessageConverter<Object> {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * One mapper serves every request; nothing here changes its configuration after construction.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();

	public JacksonHttpMessageConverter() {
		// The first type listed is the one Spring uses as the default content type when a response
		// names no concrete type, and its UTF-8 charset matches the generator's encoding.
		super(new MediaType("application", "json", UTF8), new MediaType("application", "*+json", UTF8));
	}

	@Override
	protected boolean supports(Class<?> clazz) {
		// False for strings, byte arrays and resources, so a String body is not written as a
		// quoted JSON string by this converter.
		return !CharSequence.class.isAssignableFrom(clazz) && clazz != byte[].class
				&& !Resource.class.isAssignableFrom(clazz);
	}

	@Override
	protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage) throws IOException {
		return read(objectMapper.constructType(clazz), inputMessage);
	}

	@Override
	public Object read(Type type, Class<?> contextClass, HttpInputMessage inputMessage) throws IOException {
		// The context class is not used; constructType keeps generic arguments, so a List of some
		// element type is read with that element type.
		return read(objectMapper.constructType(type), inputMessage);
	}

	private Object read(JavaType javaType, HttpInputMessage inputMessage) throws IOException {
		try {
			return objectMapper.readValue(inputMessage.getBody(), javaType);
		} catch (JsonProcessingException e) {
			throw new HttpMessageNotReadableException("Could not read JSON: " + e.getMessage(), e);
		}
	}

	@Override
	protected void writeInternal(Object object, Type type, HttpOutputMessage outputMessage) throws IOException {
		// The declared type parameter is ignored, so the runtime class of the object picks the
		// serializer.
		JsonGenerator generator = objectMapper.getJsonFactory().createJsonGenerator(outputMessage.getBody(), JsonEncoding.UTF8);
		try {
			objectMapper.writeValue(generator, object);
		} catch (JsonProcessingException e) {
			throw new HttpMessageNotWritableException("Could not write JSON: " + e.getMessage(), e);
		}
	}
}
