/*
 * Thin facade over IscSchemaImUtils for importing schema files, either from a zip stream or from a
 * file path. The stream and realImport calls go through its static methods, while the path-based
 * decompression creates an instance first.
 */
package kd.scm.pbd.service;

import java.io.IOException;
import java.util.zip.ZipInputStream;

import kd.scm.pbd.business.IscSchemaImUtils;

public class IscSchemaImportUtils {
	
	/**
	 * Directory prefix constant exposed for callers.
	 */
	public static final String DIRPATH_PREFIX ="/kd/scm/pbd/KD_SCM/META/";
	
    public void decompressionFileAndImport(ZipInputStream inputStream) throws IOException{
    	
    	IscSchemaImUtils.decompressionFileAndImport(inputStream);
    }
	public void realImport(String filePath) {		
		
		IscSchemaImUtils.realImport(filePath);		
	}

    public void decompressionFileAndImport(String filePath) throws IOException {
    	
    	IscSchemaImUtils imUtils = new IscSchemaImUtils();
    	imUtils.decompressionFileAndImport(filePath);
    }

}
