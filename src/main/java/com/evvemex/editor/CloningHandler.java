package com.evvemex.editor;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CloningHandler {

	Bitmap orgBitmap,mask;
	List<Face> faces;
	List<Bitmap> cropBitmapsList;
	Bitmap cropBitmap;
	
	public void runCropMethdod()
	{
		cropBitmapsList = new ArrayList<Bitmap>();
		String pathName = Environment.getExternalStorageDirectory().getAbsolutePath();
		for(Face face : faces)
		{
			cropBitmap = getCropBitmap(face);
			// trimBitmap gives null for a face that leaves nothing on the photo.
			if (cropBitmap != null)
			try (FileOutputStream out = new FileOutputStream(new File(pathName,"output.png"))) {
				cropBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Crops are added in face order, so index i matches faces.get(i); an empty face adds
			// null.
			cropBitmapsList.add(cropBitmap);
		}
	}
	
	public Bitmap getCropBitmap(Face face)
	{
		Bitmap returnBitmap = Bitmap.createBitmap(orgBitmap.getWidth(), orgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnBitmap);
		canvas.drawBitmap(orgBitmap, 0, 0, null);  
		
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		paint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
		
		Bitmap transBit = Bitmap.createBitmap(orgBitmap.getWidth(), orgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas transCanvas = new Canvas(transBit);
		transCanvas.save();
		// Rotation and scale both pivot on the face point, so the mask stays centered there
		// whatever the angle and factors.
		transCanvas.rotate(face.angle, face.getCoordx(), face.getCoordy());
		transCanvas.scale(face.scaleFactorX, face.scaleFactorY, face.getCoordx(), face.getCoordy());
		// Offsetting by half the mask size puts the mask's center on the face point; a 200x100
		// mask at (300,400) is drawn from (200,350).
		transCanvas.drawBitmap(mask, (face.getCoordx()-((mask.getWidth()*0.5f))), (face.getCoordy()-((mask.getHeight()*0.5f))), null);
		// Restoring before the photo draw keeps the rotation and scale on the mask only.
		transCanvas.restore();
		// SRC_IN keeps photo pixels only where the mask already left alpha, so the mask must be
		// drawn first; the blur softens the cut edge.
		transCanvas.drawBitmap(returnBitmap, 0, 0, paint);
		Bitmap trimmmedBitmap = trimBitmap(transBit);
		return trimmmedBitmap;
	}
	
	public Bitmap trimBitmap( Bitmap transBitmap)
	{	
		Log.i("tag ", "saveBitmap start ");
		// A pixel counts as empty only when its whole ARGB value is 0; if every pixel is 0, all
		// bounds stay 0.
		int top=0;
		int left=0;
		int right=0;
		int bottom =0;
		
		int width = transBitmap.getWidth();
		int height =transBitmap.getHeight();

		Log.i("size","before transBitmap size is width "+transBitmap.getWidth()+" height "+transBitmap.getHeight());
 
		//Loop through the pixels of the bitmap till we find a non-transparent pixel, from top
		outerloop:
			for(int i=0;i<height;i++)
				for(int j=0;j<width;j++)
				{
					if(transBitmap.getPixel(j, i)!=0) //if the pixel is not transparent, remember its row and stop searching
					{
						top=i;
						break outerloop;
					}
				}

		//Loop through the pixels of the bitmap till we find a non-transparent pixel, from bottom
		outerloop:
		    for (int i=height-1;i>=0;i--)
			    for (int j=0;j<width;j++)
				{
					if(transBitmap.getPixel(j, i)!=0) //if the pixel is not transparent, remember its row and stop searching
				   {
					   bottom=i;
					   break outerloop;
				   }
				}
			//Loop through the pixels of the bitmap till we find a non-transparent pixel, from left
			outerloop:
				for(int i=0;i<width;i++)
					for(int j=0;j<height;j++)
					{
						if(transBitmap.getPixel(i, j)!=0) //if the pixel is not transparent, remember its column and stop searching
						{
							left=i;
							break outerloop;
						}
					}

			//Loop through the pixels of the bitmap till we find a non-transparent pixel, from right
			outerloop:
				for(int i=width-1;i>=0;i--)
					for(int j=0;j<height;j++)
					{
						if(transBitmap.getPixel(i, j)!=0) //if the pixel is not transparent, remember its column and stop searching
						{
							right=i;
							break outerloop;
						}
					}

			//create bitmap using above set pixels value as starting and ending points
			Bitmap bitmap =null;
			// Without a positive column span, including an all-empty input, the method returns
			// null.
			if((right-left)>0)
			{
				Log.d("Tag", "bitmap is not null"+(right-left));
			    bitmap = Bitmap.createBitmap(transBitmap,left,top,(right-left+1),(bottom-top+1),null,false); 

			}
			else
			{
			Log.d("Tag", "bitmap is null");
			} 

			return bitmap;
	}
	
	public void setResultBitmap(Bitmap result,int postion)
	{
		// postion must be a valid index into faces.
		faces.get(postion).faceBitmap = result;
	}

}
