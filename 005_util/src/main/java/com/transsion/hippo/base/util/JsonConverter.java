/*
 * Wraps one Jackson ObjectMapper, configured by the constructor, to turn objects into JSON and
 * JSON back into objects. It returns null instead of throwing when either direction fails.
 */
package com.transsion.hippo.base.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.DateFormat;

import org.apache.commons.lang3.StringUtils;

public class JsonConverter {

	private ObjectMapper mapper = new ObjectMapper();

	public JsonConverter() {
		// Unknown JSON properties are ignored, unquoted field names are accepted, and null fields
		// are left out of the output.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}

	public JsonConverter(DateFormat dateFormat) {
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapper.setDateFormat(dateFormat);

	}

	public String convert(Object o) {
		try {
			return mapper.writeValueAsString(o);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Blank input returns null before Jackson is called. A parse or mapping error also returns
	 * null.
	 */
	public <T> T convert(String json, Class<T> clazz) {
		if (StringUtils.isBlank(json))
			return null;
		try {
			return mapper.readValue(json, clazz);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Settings changed on this mapper apply to every later convert call.
	 */
	public ObjectMapper getMapper() {
		return mapper;
	}
}
