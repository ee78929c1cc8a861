/*
 * Reads an XML file from a directory, parses it into a list of elements with a handler class
 * created by reflection, and then deletes the file. getInputStream builds the "directory/filename"
 * path and returns null instead of throwing when the file can't be opened. retrieveElements passes
 * that stream and a fresh handler to XmlPacketsParser. Its finally block closes the stream and
 * removes the file. Parse, access and instantiation failures are only printed, leaving the result
 * as the immutable empty list.
 */
package com.Melrario.loaders;

import android.util.Log;

import com.Melrario.service.PackageDataService;
import com.Melrario.xml.AbstractHandler;
import com.Melrario.xml.XmlPacketsParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class XmlDataParserHelper {
	
	/**
	 * Joins directory and file name with a slash. For example, "/data/pkg" and "poi.xml" give
	 * "/data/pkg/poi.xml".
	 */
	private static final String INPUT_STREAM_TEMPLATE = "%s/%s";
	
	public static final String CATEGOIRES_FILE_NAME   = "categories.xml";
	public static final String EXCURSIONS_FILE_NAME   = "tours.xml";
	public static final String POIS_FILE_NAME         = "poi.xml";
	public static final String TOUR_POIS_FILE_NAME    = "tour_pois.xml";
	public static final String RESOURCES_FILE_NAME    = "resource.xml";
	public static final String PHRASES_FILE_NAME    = "phrases.xml";
	public static final String CONTENT_ZIP_FILE_NAME  = "content.zip";	
	
	/**
	 * A missing file prints its stack trace and yields null, so callers must allow for a null
	 * stream.
	 */
	private static BufferedInputStream getInputStream(String directory,String filename){
		BufferedInputStream result = null;
		try{
			result = new BufferedInputStream(new FileInputStream(String.format(INPUT_STREAM_TEMPLATE, 
				directory,
				filename)));
		}
		catch(FileNotFoundException e){
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	/**
	 * The handler class needs an accessible no-argument constructor, because newInstance is called
	 * on it. The file is deleted even when parsing fails.
	 */
	public static <T, V extends AbstractHandler<T>> List<T> retrieveElements (
		Class<V> parserHandler, 
		String directory, 
		String filename		
	)
	{
		InputStream inputStream = null;
		// Stays the shared empty list if any caught exception is thrown before the assignment.
		List<T> result = Collections.emptyList();
		
		try{
			inputStream = getInputStream(directory, filename);
			result = XmlPacketsParser.parsePacket(inputStream, parserHandler.newInstance(), true).getElements();
		}
		catch(XmlPacketsParser.ParseException e ){
			e.printStackTrace();
		}
		catch(IllegalAccessException e){
			e.printStackTrace();
		}
		catch(InstantiationException e){
			e.printStackTrace();
		}
		finally{
			// the source file is removed once it has been parsed, whatever the outcome
			try{
				// The stream is null when the file could not be opened, so only an opened stream
				// is closed.
				if(inputStream != null){
					inputStream.close();
				}
				// The path is rebuilt with the same template so that the deleted file is exactly
				// the one that was opened.
				String fileName = String.format(INPUT_STREAM_TEMPLATE, directory, filename);
				
				File supposedToBeDeleted = new File(fileName);				
				
				// File.delete reports failure by returning false rather than throwing, so the
				// outcome is only logged.
				if(supposedToBeDeleted.delete()){					
					Log.i(PackageDataService.TAG, String.format("File \"%s\" successfully deleted", fileName));
				}
				else{
					Log.w(PackageDataService.TAG, String.format("Can't delete file \"%s\"", fileName));
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
			
		}
		
		return result;
	}
	
}
