package com.ge.dspmicro.autoenroll.certificate.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple class to handle all the resources bundle management which internally uses the
 * String MessageFormat helper
 *
 */
public class Resources {
	private static final String BUNDLE = "AutoEnrollCertificate";
	private static Logger _logger = LoggerFactory.getLogger(Resources.class);
	private ResourceBundle resources;
	
	private static Resources _resource;
	
	public Resources()
	{
		try {
			// If the bundle cannot be found, resources stays null and every lookup falls back to
			// its key.
			resources = ResourceBundle.getBundle(BUNDLE);
		}catch(MissingResourceException mrex){
			_logger.error("Missing Resource Bundle " + BUNDLE, mrex);
		}
	}
	
	public static Resources getInstance()
	{
		// Created on the first call and reused on later calls.
		if(null == _resource)
			_resource = new Resources();
		
		return _resource;
	}
	
	/**
	 * @return The Resource bundle item reference
	 */
	public ResourceBundle getResourceBundle()
	{
		return resources;
	}

	/**
	 * @param key Key
	 * @return The string resource for the Key in a resource bundle
	 */
	public String getString(String key)
	{
		if(null == resources){
			_logger.error("Missing Resource Bundle " + BUNDLE);
			// Returning the key lets callers always get a non-null message to log.
			return key;
		}
		try{
			return resources.getString(key);
		}catch(MissingResourceException ee){
			_logger.warn("Missing resource key="+key);
			return key;
		}
	}
	
	/**
	 * @param key Key
	 * @param args The variable arguments
	 * @return The string resource for the Key in a resource bundle
	 */
	public String getString(String key, Object...args )
	{
		// The looked-up text is used as a MessageFormat pattern, so "Failed {0}" with "x" gives
		// "Failed x".
		MessageFormat formatter = new MessageFormat( getString(key) );
		return formatter.format( args );
	}
	
}
