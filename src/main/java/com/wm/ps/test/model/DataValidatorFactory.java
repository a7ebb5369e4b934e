/*
 * Chooses a ResultsValidator for a DataValidatorType: getInstance hands out one shared factory,
 * and each getResultsValidator call builds a fresh validator.
 */
package com.wm.ps.test.model;

import com.wm.ps.test.DefaultResultsValidator;
import com.wm.ps.test.ResultsValidator;
import com.wm.ps.test.model.internal.NamespacePrefixIgnoreValidator;
import com.wm.ps.test.model.internal.UseFieldAliasValidator;

import org.w3c.dom.Element;

public class DataValidatorFactory {

	private static DataValidatorFactory _instance;
	private DataValidatorFactory(){}
	
	public static DataValidatorFactory getInstance() {
		if(_instance == null) {
			synchronized (DataValidatorFactory.class) {
				if(_instance == null) {
					_instance = new DataValidatorFactory();
				}
			}
		}
		return _instance;
	}
	
	/**
	 * Only USE_ALTERNATIVE_KEY makes use of comparatorElement. DEFAULT, CUSTOM and a null type all
	 * fall through to a new DefaultResultsValidator.
	 */
	public ResultsValidator getResultsValidator(DataValidatorType validatorType, Element comparatorElement) {
		if(validatorType == DataValidatorType.IGNORE_NAMESPACE_PREFIX) {
			return new NamespacePrefixIgnoreValidator() ;
		}else if(validatorType == DataValidatorType.USE_ALTERNATIVE_KEY) {
			return new UseFieldAliasValidator(comparatorElement) ;
		}
		return new DefaultResultsValidator();
	}
}
