/*
 * Lays out one story as a PDF with the pdfjet library on a worker thread, writing it to a
 * timestamped file in a PDF folder on external storage. The first sheet gets the cover image, when
 * it exists and Include Images was checked, then the title lines. Each later story page starts a
 * new sheet with its own image and body text. Lines that do not fit flow onto further sheets, and
 * vertical position is kept in okListener's last_bottom and maxhi, which the image and text steps
 * both read. At the end, or on an exception, it cancels the progress dialog and posts an empty
 * message to mHandler2, setting flag_pdf first only on success.
 */
package com.belronor.storielle_demo;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Message;

import com.pdfjet.Align;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.Letter;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Paragraph;
import com.pdfjet.TextColumn;
import com.pdfjet.TextLine;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

class PdfWriterTask implements Runnable {
	private final Cursor cur;
	private final ProgressDialog dialog;
	private final String instance;
	final PdfOkClickListener okListener;

	PdfWriterTask(PdfOkClickListener okListener, String instance, Cursor cur, ProgressDialog dialog) {
		this.okListener = okListener;
		this.instance = instance;
		this.cur = cur;
		this.dialog = dialog;
	}

	/** Cuts lines[i] in two at the space nearest its middle, or at its middle when it has none. */
	private static String[] cutInTwo(String[] lines, int i) {
		List<String> cut = new ArrayList<String>(Arrays.asList(lines));
		String line = cut.get(i);
		// lastIndexOf searches back from the middle: for "aaaa bbbbbbbbbb", length 15 and middle
		// 7, it finds the space at 4 and gives "aaaa" and "bbbbbbbbbb".
		int middle = line.lastIndexOf(' ', line.length() / 2);
		// Index 0 or -1 would leave an empty first half, so a line with no usable space is cut at
		// length / 2, e.g. a 9-character word at 4.
		if (middle < 1) {
			middle = line.length() / 2;
		}
		cut.set(i, line.substring(0, middle));
		cut.add(i + 1, line.substring(middle).trim());
		return cut.toArray(new String[0]);
	}

	@Override
	public void run() {
		Page page;
		Font f1;
		Font f2;
		Image image;

		try{
			File file = new File(Environment.getExternalStorageDirectory() + "/ShowAndTell-demo/PDF/");
			try{
				file.mkdirs();

			}catch (Exception e) {
				e.printStackTrace();
			}

			FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+ "/ShowAndTell-demo/PDF/ShowAndTell" + instance + ".pdf");

			PDF pdf = new PDF(fos);

			if(!okListener.flag_landscape)
			{
				page = new Page(pdf, Letter.PORTRAIT);
			}
			else
			{
				page = new Page(pdf, Letter.LANDSCAPE);
			}
			// Column 10 is the background colour string; when set, it is painted as a full-sheet
			// rectangle before anything else goes on the sheet. Every new sheet below repeats this
			// fill and the orientation choice, so all sheets match.
			if(!cur.isNull(10))
			{
				page.setBrushColor(Color.parseColor(cur.getString(10)));
				page.fillRect(0.0F, 0.0F, page.getWidth(), page.getHeight());
			}
			
			f1 = new Font(pdf, CoreFont.HELVETICA_BOLD);	
			// Column 7 is the body font size and the bold title font is 18 larger, so a size of 12
			// gives 30, the same size used when the column is null.
			if(!cur.isNull(7) ){
				f1.setSize(cur.getInt(7)+18);
			}else{
				f1.setSize(30);
			}

			//Draw the main page: image + text
			f2 = new Font(pdf, CoreFont.HELVETICA);
			if(!cur.isNull(7) ){
				f2.setSize(cur.getInt(7));
			}else{
				f2.setSize(12);
			}


			//IMAGE
			float last_right = 51;

			// The cover image is pic.jpg.jpg directly in the story folder named by record_number;
			// last_right starts at 51 and tracks the x just past the last placed image plus a 10
			// gap.
			File imagees0 = new File(Environment.getExternalStorageDirectory() + "/ShowAndTell-demo/" + okListener.createListener.itemListener.activity.record_number+ "/" + "pic.jpg.jpg");

			if(imagees0.exists() & okListener.flag_img){


				Bitmap myBitmap = null;


				if(imagees0.exists()){
					myBitmap = BitmapFactory.decodeFile(imagees0.getPath());
				}



				// The decoded bitmap is re-encoded as a full-quality JPEG into a temp file, and
				// the pdfjet Image is read from that file; the temp file is deleted once the image
				// is placed.
				File tmpfile = File.createTempFile("tempfile",".tmp");
				tmpfile.deleteOnExit();
				try {
					FileOutputStream fileOutStr = new FileOutputStream(tmpfile);
					BufferedOutputStream bufOutStr = new BufferedOutputStream(fileOutStr);
					myBitmap.compress(Bitmap.CompressFormat.JPEG,100,bufOutStr);
					bufOutStr.flush();
					bufOutStr.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				InputStream f = new FileInputStream(tmpfile.getPath());

				image = new Image(pdf, f, 0);

				image.scaleBy(0.5);
				// Scaled to half size, then centred: on a 612-wide portrait Letter sheet, an image
				// 300 wide after scaling starts at 306 - 150 = 156.
				float middle_start = (page.getWidth()/2F)-(image.getWidth()/2F);

				image.setPosition(middle_start, okListener.last_bottom);
				// last_right counts from 51 however the image was centred, so an image 490 or more
				// wide after scaling makes it at least 551 and takes the wrap branch.
				last_right = last_right+10+image.getWidth();

				if(okListener.maxhi<image.getHeight()){
					okListener.maxhi = okListener.maxhi + image.getHeight();
				}

				if(last_right<551){
					image.drawOn(page);

				}else{
					// The wrap moves down past the current row. With maxhi 300, last_bottom 51
					// becomes 361, and a 300-high image then gives 361 + 300 + 10 = 671, under
					// 731, so it is drawn at x 51 on this sheet.
					okListener.last_bottom = okListener.last_bottom + 10 + okListener.maxhi;
					if(okListener.last_bottom + image.getHeight() + 10 < 731){
						last_right = 51;
						image.setPosition(last_right, okListener.last_bottom);
						last_right = last_right + 10 + image.getWidth();
						image.drawOn(page);
					}else{
						// Otherwise a new sheet is started; it is also the sheet the title goes
						// on, and the image sits at 51, 51.
						if(!okListener.flag_landscape)
						{
							page = new Page(pdf, Letter.PORTRAIT);
						}
						else
						{
							page = new Page(pdf, Letter.LANDSCAPE);
						}    						    						
						if(!cur.isNull(10))
						{
							page.setBrushColor(Color.parseColor(cur.getString(10)));
							page.fillRect(0.0F, 0.0F, page.getWidth(), page.getHeight());
						}								
						okListener.last_bottom = 51;
						last_right = 51;
						image.setPosition(last_right, okListener.last_bottom);
						last_right = last_right + 10 + image.getWidth();
						image.drawOn(page);    						
					}
				}

				f.close();
				tmpfile.delete();


			}







			TextColumn column = new TextColumn(f1);
			column.setLineBetweenParagraphs(false);
			column.setLineSpacing(1.0);

			if(imagees0.exists() & okListener.flag_img){

				// When last_bottom is not above maxhi, as with 51 and 200, the else branch gives
				// 200 + 51 + 10 + 30 = 291; otherwise the sum is last_bottom + maxhi + 40.
				if(okListener.last_bottom>okListener.maxhi){
					column.setPosition(51, okListener.last_bottom + okListener.maxhi + 10 + 30);
				}else{
					column.setPosition(51, okListener.maxhi + 51 + 10 + 30);
				}
				// Column widths are 510 portrait and 690 landscape, the Letter widths 612 and 792
				// less 51 on each side.
				if(!okListener.flag_landscape)
				{
					column.setSize(510, 0);        	  
				}
				else
				{
					column.setSize(690, 0);        	  
				}
			}else{
				column.setPosition(51, okListener.last_bottom + 30);
				if(!okListener.flag_landscape)
				{
					column.setSize(510, 0);        	  
				}
				else
				{
					column.setSize(690, 0);        	  
				}    		  
			}

			// Column 3 is the title and column 9 its colour, blue when null; each title line
			// becomes one centred paragraph.
			String[] tlines = cur.getString(3).split("\n");
			// marker ends as the index of the first title line that did not fit, or tlines.length
			// when all fit.
			int marker = 0;

			for(int i=0; i<tlines.length;i++){

				TextLine text = new TextLine(f1);
				text.setText(tlines[i]);
				text.setFont(f1);

				if(cur.isNull(9) )
				{
					text.setColor(Color.BLUE);
				}
				else
				{
					text.setColor(Color.parseColor(cur.getString(9)));
				}
				Paragraph pn = new Paragraph();
				pn.setAlignment(Align.CENTER);

				pn.add(text);
				column.addParagraph(pn);

				// The limit is 741 less last_bottom, maxhi and 10: 480 for 51 and 200, or 680 with
				// no image. The first line that reaches it is taken out again and its index kept
				// in marker.
				if(column.getSize().getHeight()<(741F-(okListener.last_bottom+okListener.maxhi+10))){
					marker = tlines.length;
				}else{
					column.removeLastParagraph();
					marker = i;
					break;
				}
			}

			column.drawOn(page);

			// Title lines that did not fit go on fresh pages, in the title colour, centred as above




			TextColumn column1 = new TextColumn(f1);
			column1.setLineBetweenParagraphs(false);
			column1.setLineSpacing(1.0);
			column1.setPosition(51, 51);
			if(!okListener.flag_landscape)
			{
				column1.setSize(510, 0);        	  
			}
			else
			{
				column1.setSize(690, 0);        	  
			}

			// Each pass starts a new sheet and draws as many remaining lines as stay under height
			// 690, until marker reaches the end.
			while(marker<tlines.length){
				if(!okListener.flag_landscape)
				{
					page = new Page(pdf, Letter.PORTRAIT);
				}
				else
				{
					page = new Page(pdf, Letter.LANDSCAPE);
				}    						    						
				if(!cur.isNull(10))
				{
					page.setBrushColor(Color.parseColor(cur.getString(10)));
					page.fillRect(0.0F, 0.0F, page.getWidth(), page.getHeight());
				}   			


				// Removing tlines.length paragraphs empties the lines kept from the previous
				// sheet, since the column never holds more lines than tlines has.
				for(int i=0; i<tlines.length;i++){
					column1.removeLastParagraph();
				}

				for(int i=marker; i<tlines.length;i++){

					TextLine text1 = new TextLine(f1);
					text1.setText(tlines[i]);
					text1.setFont(f1);
					if(cur.isNull(9) )
					{
						text1.setColor(Color.BLUE);
					}
					else
					{
						text1.setColor(Color.parseColor(cur.getString(9)));
					}
					Paragraph pn = new Paragraph();
					pn.setAlignment(Align.CENTER);
					pn.add(text1);
					column1.addParagraph(pn);

					// A line that keeps the height under 690 stays; when it is the last one,
					// marker is set to the length and the while loop ends after this sheet.
					if(column1.getSize().getHeight()<690){
						if(i==tlines.length-1){
							marker = tlines.length;
						}
					}else if(i==marker){
						// A line taller than a whole sheet is cut in two, and its first half tried again.
						column1.removeLastParagraph();
						tlines = cutInTwo(tlines, i);
						// i-- cancels the loop's i++ so index i is added again; tlines is now one
						// longer, so the loop bound moves with it.
						i--;
					}else{
						column1.removeLastParagraph();
						marker = i;
						break;
					}

				}

				column1.drawOn(page);    		  		
			}


			//Draw following pages
			if(cur.getCount() != 0  && !cur.isNull(2) )
			{
				// Column 2 is the page count, kept on the activity; i runs from 1 to page_number -
				// 1, so a count of 4 gives three story pages, each starting at least one new
				// sheet.
				okListener.createListener.itemListener.activity.page_number = cur.getInt(2);
				String[] pageTexts;


				for(int i=1;i<okListener.createListener.itemListener.activity.page_number;i++){
					String main_text_string = "";
					// Column 4 holds all page texts. When it contains the separator it is split on
					// it, and entry i - 1 belongs to page i; otherwise the whole string is used
					// for every page.
					if(cur.getString(4).contains("aubsnmq23")){
						Pattern s = Pattern.compile("aubsnmq23");
						pageTexts = new String[okListener.createListener.itemListener.activity.page_number];
						pageTexts = s.split(cur.getString(4));

						if(pageTexts[i-1].equals("skip3ecb2skip")){
							main_text_string = "";
						}else{
							main_text_string = "";
							main_text_string = pageTexts[i-1];
						}


					}else{
						main_text_string = cur.getString(4);
					}




					if(!okListener.flag_landscape)
					{
						page = new Page(pdf, Letter.PORTRAIT);
					}
					else
					{
						page = new Page(pdf, Letter.LANDSCAPE);
					}    						    						
					if(!cur.isNull(10))
					{
						page.setBrushColor(Color.parseColor(cur.getString(10)));
						page.fillRect(0.0F, 0.0F, page.getWidth(), page.getHeight());
					}				



					// Each story page resets last_bottom to 51 and maxhi to 0, so positions from
					// earlier sheets do not carry over.
					okListener.last_bottom = 51;
					okListener.maxhi = 0;
					last_right = 51;

					// The page's image sits in a subfolder of the story folder named by the page
					// index i, and is placed by the same steps as the cover image.
					File imagees1 = new File(Environment.getExternalStorageDirectory() + "/ShowAndTell-demo/" + okListener.createListener.itemListener.activity.record_number+ "/" + i + "/" + "pic.jpg.jpg");

					if(imagees1.exists() & okListener.flag_img){


						Bitmap myBitmap = null;


						if(imagees1.exists()){
							myBitmap = BitmapFactory.decodeFile(imagees1.getPath());
						}



						File tmpfile = File.createTempFile("tempfile",".tmp");
						tmpfile.deleteOnExit();
						try {
							FileOutputStream fileOutStr = new FileOutputStream(tmpfile);
							BufferedOutputStream bufOutStr = new BufferedOutputStream(fileOutStr);
							myBitmap.compress(Bitmap.CompressFormat.JPEG,100,bufOutStr);
							bufOutStr.flush();
							bufOutStr.close();
						} catch (Exception e) {
							e.printStackTrace();
						}

						InputStream f = new FileInputStream(tmpfile.getPath());

						image = new Image(pdf, f, 0);

						image.scaleBy(0.5);

						float middle_start = (page.getWidth()/2F)-(image.getWidth()/2F);


						image.setPosition(middle_start, okListener.last_bottom);
						last_right = last_right+10+image.getWidth();

						if(okListener.maxhi<image.getHeight()){
							okListener.maxhi = okListener.maxhi + image.getHeight();
						}

						if(last_right<551){
							image.drawOn(page);

						}else{
							okListener.last_bottom = okListener.last_bottom + 10 + okListener.maxhi;
							if(okListener.last_bottom + image.getHeight() + 10 < 731){
								last_right = 51;
								image.setPosition(last_right, okListener.last_bottom);
								last_right = last_right + 10 + image.getWidth();
								image.drawOn(page);
							}else{
								if(!okListener.flag_landscape)
								{
									page = new Page(pdf, Letter.PORTRAIT);
								}
								else
								{
									page = new Page(pdf, Letter.LANDSCAPE);
								}    						    						
								if(!cur.isNull(10))
								{
									page.setBrushColor(Color.parseColor(cur.getString(10)));
									page.fillRect(0.0F, 0.0F, page.getWidth(), page.getHeight());
								}								
								okListener.last_bottom = 51;
								last_right = 51;
								image.setPosition(last_right, okListener.last_bottom);
								last_right = last_right + 10 + image.getWidth();
								image.drawOn(page);    						
							}
						}

						f.close();
						tmpfile.delete();

					}
					// IMAGE


					TextColumn columnx = new TextColumn(f2);
					columnx.setLineBetweenParagraphs(false);
					columnx.setLineSpacing(1.0);

					if(imagees1.exists() & okListener.flag_img){

						// Body text starts 10 below the image, not 40 as the title does:
						// last_bottom 51 and maxhi 200 give 261.
						if(okListener.last_bottom>okListener.maxhi){
							columnx.setPosition(51, okListener.last_bottom + okListener.maxhi + 10);
						}else{
							columnx.setPosition(51, okListener.maxhi + 51 + 10);
						}
						if(!okListener.flag_landscape)
						{
							columnx.setSize(510, 0);        	  
						}
						else
						{
							columnx.setSize(690, 0);        	  
						}       	  
					}else{
						columnx.setPosition(51, okListener.last_bottom);
						if(!okListener.flag_landscape)
						{
							columnx.setSize(510, 0);        	  
						}
						else
						{
							columnx.setSize(690, 0);        	  
						}    		  
					}

					String[] tlinesx = main_text_string.split("\n");
					int markerx = 0;

					for(int g=0; g<tlinesx.length;g++){

						TextLine text = new TextLine(f2);
						text.setText(tlinesx[g]);
						text.setFont(f2);

						// Column 8 is the body colour, black when null; body lines are justified,
						// not centred.
						if(cur.isNull(8) )
						{
							text.setColor(Color.BLACK);
						}
						else
						{
							text.setColor(Color.parseColor(cur.getString(8)));
						}
						Paragraph pn = new Paragraph();
						pn.setAlignment(Align.JUSTIFY);

						pn.add(text);
						columnx.addParagraph(pn);

						// The same fit test as the title: with no image the limit is 741 - (51 + 0
						// + 10) = 680.
						if(columnx.getSize().getHeight()<(741F-(okListener.last_bottom + okListener.maxhi + 10))){
							markerx = tlinesx.length;
						}else{
							columnx.removeLastParagraph();

							markerx = g;
							break;
						}
					}
					columnx.drawOn(page);				

					TextColumn column1x = new TextColumn(f2);
					column1x.setLineBetweenParagraphs(false);
					column1x.setLineSpacing(1.0);
					column1x.setPosition(51, 51);
					if(!okListener.flag_landscape)
					{
						column1x.setSize(510, 0);        	  
					}
					else
					{
						column1x.setSize(690, 0);        	  
					}

					// Overflowing body lines continue on new pages in the same way as the title, in
					// the text colour.
					while(markerx<tlinesx.length){
						if(!okListener.flag_landscape)
						{
							page = new Page(pdf, Letter.PORTRAIT);
						}
						else
						{
							page = new Page(pdf, Letter.LANDSCAPE);
						}    						    						
						if(!cur.isNull(10))
						{
							page.setBrushColor(Color.parseColor(cur.getString(10)));
							page.fillRect(0.0F, 0.0F, page.getWidth(), page.getHeight());
						}   			


						for(int g=0; g<tlinesx.length;g++){
							column1x.removeLastParagraph();
						}

						for(int g=markerx; g<tlinesx.length;g++){

							TextLine text1 = new TextLine(f2);
							text1.setText(tlinesx[g]);
							text1.setFont(f2);
							if(cur.isNull(8) )
							{
								text1.setColor(Color.BLACK);
							}
							else
							{
								text1.setColor(Color.parseColor(cur.getString(8)));
							}
							Paragraph pn = new Paragraph();
							pn.setAlignment(Align.JUSTIFY);
							pn.add(text1);
							column1x.addParagraph(pn);

							if(column1x.getSize().getHeight()<690){
								if(g==tlinesx.length-1){
									markerx = tlinesx.length;
								}
							}else if(g==markerx){
								column1x.removeLastParagraph();
								tlinesx = cutInTwo(tlinesx, g);
								g--;
							}else{
								column1x.removeLastParagraph();
								markerx = g;
								break;
							}

						}

						column1x.drawOn(page);    		  		
					}
				}
			}

			pdf.flush();
			fos.close();

			// flag_pdf is set before the message is sent, so the handler sees success; the message
			// itself carries nothing.
			dialog.cancel(); 
			okListener.createListener.itemListener.activity.flag_pdf = true;
			Message mesg2 = new Message();

			okListener.createListener.itemListener.activity.mHandler2.sendMessage(mesg2);			

		}catch (Exception e) {
			// On failure flag_pdf stays false, as PdfOkClickListener left it, so the same empty
			// message brings up the error alert.
			e.printStackTrace();
			dialog.cancel();

			Message mesg2 = new Message();

			okListener.createListener.itemListener.activity.mHandler2.sendMessage(mesg2);

		}

	}
}
