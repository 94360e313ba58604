package com.bellano.archicad.studserialization;

public final class SerialException extends java.lang.AssertionError {
	private Throwable cause;
	SerialException(String message){
		super(message);
	}
	SerialException(String message,Throwable cause){
		super(message);
		this.cause=cause;
	}
	public final Throwable getCause(){
		return cause;
	}
}
