/*
 * Holds one app entry's name, package, description and image, decoding the image from the app's
 * assets whenever the image file name is set, including at construction. The context is kept so
 * later setImageFileName calls can reopen the assets.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class AppItem {
	private String name;
	private String imageFileName;
	private Bitmap imageBitmap;
	private String appPackage;
	private String description;
	
	private Context ctx;
	
	public AppItem(Context ctx, String name, String imageFileName, String appPackage, String description){
		this.name = name;
		this.imageFileName = imageFileName;
		this.appPackage = appPackage;
		this.description = description; 
		
		this.ctx = ctx;
		
		// ctx must already be assigned here, since this call opens the asset through it.
		setImageFileName(imageFileName);
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getImageFileName(){
		return this.imageFileName;
	}
	
	public String getAppPackage(){
		return this.appPackage;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	
	/**
	 * An IOException from opening the asset is printed and swallowed, so the bitmap keeps its
	 * earlier value, which is null on a fresh item.
	 */
	public void setImageFileName(String imageFileName){
		this.imageFileName = imageFileName;
		
		try{
			updateBitmap();
		} catch (IOException e){
			e.printStackTrace();
		}
	}
	
	private void updateBitmap() throws IOException {
		// A null or empty name loads nothing and leaves any earlier bitmap in place.
		if(imageFileName != null && !imageFileName.equals("")){
			InputStream is = ctx.getAssets().open(imageFileName);
			try {
				this.imageBitmap = BitmapFactory.decodeStream(is);
			} finally {
				// Closing in finally releases the asset stream even if decoding throws.
				is.close();
			}
		}
	}
	
	public Bitmap getImageBitmap(){
		return this.imageBitmap;
		
	}
}
