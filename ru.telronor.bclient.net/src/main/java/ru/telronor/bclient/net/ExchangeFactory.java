/*
 * Lazily created singleton that hands out one IExchange, built as an ExchangeProtoImpl on the
 * first getImplementation call.
 */
package ru.telronor.bclient.net;

public class ExchangeFactory {
	private static ExchangeFactory instance = null;
	/**
	 * Because this field is static, every caller receives the same instance.
	 */
	private static IExchange impl =  null;
	private ExchangeFactory() {
		
	}
	
	public static ExchangeFactory getInstance() {
		if( instance == null ) {
			instance = new ExchangeFactory();
		}
		return instance;
	}
	
	public IExchange getImplementation() {
		if( impl == null ) {
			impl = new ExchangeProtoImpl();
		}
		return impl;
	}
}
