package com.jalvivik.jnbcore;

/**
 * The keys of the messages in messages.properties, read through Messages.getString.
 */
public interface MessageKeys {
	public final String DOTNETSIDEPROXY_CALL_1 = "DOTNETSIDEPROXY_CALL_1";
	public final String DOTNETSIDEPROXY_CALL_2 = "DOTNETSIDEPROXY_CALL_2";
	public final String DOTNETSIDEPROXY_CONSTRUCTOR = "DOTNETSIDEPROXY_CONSTRUCTOR";
	public final String DOTNETSIDEPROXY_CONSTRUCTOR_2 = "DOTNETSIDEPROXY_CONSTRUCTOR_2";
	public final String JNBSERVLET_RUN = "JNBSERVLET_RUN";
}
