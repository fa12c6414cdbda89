/*
 * Holds the tour being edited in static fields shared across screens and saves it to a private
 * file so the edit can be resumed. storeToFile snapshots mTourObj and ParagraphList through
 * innerStoreObject and serializes that snapshot; loadFromFile reads it back into the same two
 * fields and deletes the file if reading fails. The chosen album and photo lists live only in
 * memory. freeStoreObject clears all four fields and deletes the file, while
 * freeStoreObjectWithoutDelete clears only the fields. dumpStoreObject logs the current tour and
 * paragraphs.
 */
package com.welreto.triary.ui;

import android.content.Context;
import android.util.Log;

import com.welreto.triary.engine.AlbumObj;
import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.util.TriaryLog;
import com.welreto.triary.webctl.ParagraphsObj;
import com.welreto.triary.webctl.TourObj;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.List;

public class StoreObject {
    private static final String LOG_TAG = "StoreObject";
    /**
     * Serialized wrapper whose constructor takes the current static references, so it must be
     * built after mTourObj and ParagraphList are set; the objects are written in whatever state
     * they have when writeObject runs.
     */
    private static class innerStoreObject implements Serializable{
		/**
		 * Changing this number makes files written earlier fail to deserialize; loadFromFile then
		 * deletes them and returns false.
		 */
		private static final long serialVersionUID = 1687979612431023380L;
		public TourObj tourObj;
        public List<ParagraphsObj> mParagraphList;

        public innerStoreObject(){
            tourObj = mTourObj;
            mParagraphList = ParagraphList;
        }
    }
    public StoreObject() {
    }

    public final static String FILENAME = "EditRecord";
    public static TourObj mTourObj = null;
    public static List<AlbumObj> ChooseAlbumList = null;
    public static List<PhotoObj> ChoosePhotoList = null;
    public static List<ParagraphsObj> ParagraphList = null;

    /**
     * True only when the saved file exists and a tour is already in memory; a file with no loaded
     * tour gives false.
     */
    public static boolean checkExistEditTour(Context context)
    {
    	File file = new File(context.getFilesDir() + "/" + FILENAME);
    	
    	if(file.exists() && mTourObj != null)
    		return true;
    	else
    		return false;
    }
    
    public static void storeToFile(Context context) {
        try {
        	innerStoreObject storeObj = new innerStoreObject();

        	// Nothing is written for a missing tour or one in modifyMode, and any existing file is
        	// left untouched.
        	if(storeObj.tourObj == null || storeObj.tourObj.modifyMode)
        		return;
        		
            // MODE_PRIVATE overwrites any earlier save, so only one record is ever kept.
            FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            try {
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(storeObj);
                os.close();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when no file exists, since nothing to load is not a failure, and after a good
     * read. Any exception here, whether a class mismatch, a truncated or corrupt stream, an I/O
     * error or a bad cast, deletes the file and returns false.
     */
    public static boolean loadFromFile(Context context)
    {
    	boolean bRet = true;
    	File file = new File(context.getFilesDir() + "/" + FILENAME);
    	
        if(file.exists()) 
        {
        	try
        	{ 
        		FileInputStream fis = context.openFileInput(FILENAME); 
        		try {
        			ObjectInputStream is = new ObjectInputStream(fis); 

        			// Only the tour and paragraphs are restored; ChooseAlbumList and
        			// ChoosePhotoList are not part of the record.
        			innerStoreObject storeObj = (innerStoreObject) is.readObject(); 
        			mTourObj = storeObj.tourObj; 
        			ParagraphList = storeObj.mParagraphList;

        			is.close(); 
        		} finally {
        			fis.close();
        		}
        		
            }catch(ClassNotFoundException ex){
            	ex.printStackTrace();
            	file.delete();
            	Log.e(LOG_TAG, ""+ex.toString());
            	bRet = false;
            }catch(StreamCorruptedException ex){
            	ex.printStackTrace();
            	file.delete();
            	Log.e(LOG_TAG, ""+ex.toString());	
            	bRet = false;
            }catch(EOFException ex){
            	ex.printStackTrace();
            	file.delete();
            	Log.e(LOG_TAG, ""+ex.toString());	
            	bRet = false;
            }catch(OptionalDataException ex){
            	ex.printStackTrace();
            	file.delete();
            	Log.e(LOG_TAG, ""+ex.toString());	
            	bRet = false;
            }catch(IOException ex){
            	ex.printStackTrace();
            	file.delete();
            	Log.e(LOG_TAG, ""+ex.toString());	
            	bRet = false;
            }catch(Exception ex){
            	ex.printStackTrace();
            	file.delete();
            	Log.e(LOG_TAG, ""+ex.toString());	
            	bRet = false;
            }
            
        }
        
        return bRet;
    }

    /**
     * Ends the edit for good: clears every static field and removes the saved record, so neither
     * checkExistEditTour nor loadFromFile finds it afterwards.
     */
    public static void freeStoreObject(Context context) {
        mTourObj = null;
        ChooseAlbumList = null;
        ChoosePhotoList = null;
        ParagraphList = null;
        
        try{
        	File file = new File(context.getFilesDir() + "/" + FILENAME);
			if (file.exists()) {
				file.delete();
			}
        }catch (Exception e) {
			e.printStackTrace();
		}
        
    }
    
    /**
     * Clears memory but keeps the file, so a later loadFromFile can bring the tour and paragraphs
     * back.
     */
    public static void freeStoreObjectWithoutDelete () {
    	mTourObj = null;
        ChooseAlbumList = null;
        ChoosePhotoList = null;
        ParagraphList = null;
    }

    /**
     * Logs the tour and every paragraph with its photos and place, noting each null; any exception
     * raised while logging is logged rather than thrown.
     */
    public static void dumpStoreObject(){
        try {

            if(mTourObj!=null){
                TriaryLog.i(LOG_TAG,"======mTourObj=====");
                TriaryLog.i(LOG_TAG,"mTourObj.id: "+mTourObj.id);
                TriaryLog.i(LOG_TAG,"mTourObj.title: "+mTourObj.title);
                TriaryLog.i(LOG_TAG,"mTourObj.summary: "+mTourObj.summary);
                if(mTourObj.cover_photo != null)
                {
                    TriaryLog.i(LOG_TAG,"mTourObj.cover_photo path: "+mTourObj.cover_photo.path);
                    TriaryLog.i(LOG_TAG,"mTourObj.cover_photo url: "+mTourObj.cover_photo.url);
                }
                else
                	TriaryLog.i(LOG_TAG,"mTourObj.cover_photo is null");
                TriaryLog.i(LOG_TAG,"mTourObj.isFinish: "+mTourObj.isFinish);
                TriaryLog.i(LOG_TAG,"===================");
            }else
            	TriaryLog.i(LOG_TAG,"Tour is null");

            if(ParagraphList==null)
            	TriaryLog.i(LOG_TAG,"ParagraphList is null");
            else
            {
            	TriaryLog.i(LOG_TAG,"ParagraphList size: "+ParagraphList.size());
				
				for (int i = 0; i < ParagraphList.size(); i++) {
					TriaryLog.i(LOG_TAG,"======Paragraph "+i+"=====");
				
					TriaryLog.i(LOG_TAG,"ParagraphId: "+ParagraphList.get(i).ParagraphId);
					TriaryLog.i(LOG_TAG,"Paragraph photoUrl: "+ParagraphList.get(i).photoUrl);
					TriaryLog.i(LOG_TAG,"Paragraph localPhotoPath: "+ParagraphList.get(i).localPhotoPath);
					TriaryLog.i(LOG_TAG,"Paragraph comment: "+ParagraphList.get(i).comment);
					if( ParagraphList.get(i).photoObjList != null)
					{
						TriaryLog.i(LOG_TAG,"Paragraph photoObjList.size(): "+ParagraphList.get(i).photoObjList.size());
						
						for(int j = 0; j < ParagraphList.get(i).photoObjList.size(); j++) {
							TriaryLog.i(LOG_TAG,"photo url: "+ParagraphList.get(i).photoObjList.get(j).url);
							TriaryLog.i(LOG_TAG,"photo path: "+ParagraphList.get(i).photoObjList.get(j).path);
						}
					}
					else
						TriaryLog.i(LOG_TAG,"Paragraph photoObjList is null");
					
					if(ParagraphList.get(i).place != null)
					{
						TriaryLog.i(LOG_TAG,"Paragraph place db id: "+ParagraphList.get(i).place.db_placd_id);
						TriaryLog.i(LOG_TAG,"Paragraph place: "+ParagraphList.get(i).place.name);
					}
					else
						TriaryLog.i(LOG_TAG,"Paragraph place is null");
					
					TriaryLog.i(LOG_TAG,"Paragraph isFinish: "+ParagraphList.get(i).isFinish);
					TriaryLog.i(LOG_TAG,"===================");
				}
            }
        }catch(Exception e){
            TriaryLog.i(LOG_TAG,"dump exception "+e.toString());
        }
    }
}
