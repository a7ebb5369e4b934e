/*
 * Names the ways results can be validated, ties each constant to its text form, and maps that text
 * back to a constant.
 */
package com.wm.ps.test.model;

public enum DataValidatorType{
	DEFAULT("default"), CUSTOM("custom"), IGNORE_NAMESPACE_PREFIX("ignore-namespace-prefix"), USE_ALTERNATIVE_KEY("use-field-alias");
	
	String type;
	
	DataValidatorType(String displayText){
		this.type = displayText;
	}
	
	public String toString() {
		return this.type;
	}
	
	/**
	 * Matching is exact and case-sensitive. Any unmatched text, including "default", yields
	 * DEFAULT, while a null argument throws NullPointerException.
	 */
	public static DataValidatorType getDataValidator(String type) {
		if(type.equals(CUSTOM.toString())) {
			return CUSTOM;
		}else if(type.equals(IGNORE_NAMESPACE_PREFIX.toString())) {
			return IGNORE_NAMESPACE_PREFIX;
		}else if(type.equals(USE_ALTERNATIVE_KEY.toString())) {
			return USE_ALTERNATIVE_KEY;
		}
		return DEFAULT;
		
	}
}
