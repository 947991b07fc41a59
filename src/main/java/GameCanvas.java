import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Spielfläche: zeigt Quests, Listen und Übertragungen an; ihr Thread führt das Spiel. */
public final class GameCanvas
extends Canvas
implements Runnable
{
   /** Zeichentabelle des Canvas: der Code eines Zeichens ist sein Index. */
   static final String CHARS=" ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df0123456789.,:;!?-'\"()@_+/";

   /** Anzeigearten: Quest, Auswahlliste, Übertragung. */
   static final int QUEST=0,LIST=1,TRANSFER=2;
   /** Textindizes: Menü, Menütitel, Titel der Slotwahl beim Speichern, Slotnamen. */
   static final int MENU=0,MENU_TITLE=7,SAVE_TITLE=8,SLOT_NAMES=9;

   /** Zugehöriges MIDlet */
   AdventureMidlet midlet;

   /** Texte des Canvas, in der Zeichentabelle kodiert. */
   public byte[][] strings=new byte[104][];

   /** Held: [0] Name, [1] sieben Eigenschaften, [4] 60 Einträge, [5] 20 Einträge (-1 für leer). */
   public byte[][] heroData;
   /** Einzelwert des Helden */
   public byte heroByte;
   /** Haupt- und Nebenwert des Helden */
   public short primaryStat, secondaryStat;
   /** Aktuelle Questnummer; Anzahl der Quests. */
   int quest, questCount;

   /** Aktuelle Anzeigeart */
   int mode;
   /** Zuletzt gedrückte Taste, 0 wenn keine aussteht. */
   int key;
   /** Bild und umbrochene Textzeilen der Quest; erste sichtbare Zeile. */
   Image picture;
   Vector lines=new Vector();
   int scroll;
   /** Auswahlliste: Titel, erster Eintrag, Anzahl, gewählter Eintrag. */
   int listTitle, listFirst, listCount, selected;
   /** Übertragung: Meldung, Zeile und Stand des Balkens. */
   byte[] message;
   /**
    * barMax starts at 1, so a paint in transfer mode before the first showProgress does not divide
    * by zero.
    */
   int barLine, barValue, barMax=1;

   /**
    * Liest Seitentabellen und Texte aus canvas.dat und legt die Lesepuffer an.
    */
   public GameCanvas(AdventureMidlet midlet)
   {
      this.midlet=midlet;
      midlet.recordCount=3;
      // Slot: Quest, Zeitstempel, Eigenschaften, zwei Werte, heroData[4] und heroData[5]
      midlet.recordSize=10+7+2+2+60+20;
      try
      {
         DataInputStream input=new DataInputStream(getClass().getResourceAsStream("/canvas.dat"));
         for(int k=0;k<2;k++)
         {
            midlet.fileStarts[k]=readShorts(input);
            midlet.pageOffsetTable[k]=readShorts(input);
            int max=0;
            for(int q=0;q<midlet.pageOffsetTable[k].length;q++)
            {
               // The buffer for kind k gets the largest of these differences once, and every page
               // of that kind is loaded into it.
               max=Math.max(max,midlet.pageOffsetTable[k][q]-midlet.getPageOffset(k,q));
            }
            midlet.pageData[k]=new byte[max];
         }
         questCount=midlet.pageOffsetTable[0].length;
         int index;
         // Each text is an index byte, a length byte and that many codes, read until the stream
         // ends. The length byte limits a text to 255 codes.
         while((index=input.read())>=0)
         {
            strings[index]=new byte[input.read()];
            input.readFully(strings[index]);
         }
         input.close();
      }
      catch(Exception e)
      {
      }
   }

   /** Liest ein Längenbyte und so viele Shorts. */
   static short[] readShorts(DataInputStream input) throws IOException
   {
      short[] values=new short[input.read()];
      for(int l=0;l<values.length;l++)
      {
         values[l]=input.readShort();
      }
      return values;
   }

   /** Code des Zeichens in der Zeichentabelle, -1 wenn es keinen hat. */
   public int charCode(char c)
   {
      // A character outside CHARS, such as '#', gives -1.
      return CHARS.indexOf(c);
   }

   /** Bildet einen Zeichencode auf das Byte des Servers ab, den ISO-8859-1-Wert des Zeichens. */
   public byte toServerCode(byte code)
   {
      // Every character of CHARS is at most U+00FF, so the cast keeps its ISO-8859-1 value: code
      // 53 is 'Ä', 0xC4, returned as -60. The code must lie in 0..84, or charAt throws.
      return (byte)CHARS.charAt(code);
   }

   /** Dekodiert kodierten Text. */
   static String text(byte[] codes,int length)
   {
      StringBuffer buffer=new StringBuffer();
      for(int l=0;l<length;l++)
      {
         // Each code must lie in 0..84, the indices of CHARS. A negative or larger byte makes
         // charAt throw.
         buffer.append(CHARS.charAt(codes[l]));
      }
      return buffer.toString();
   }

   /** Erzeugt den Helden neu mit seinen Startwerten; Quest 0. */
   public void initState()
   {
      // Indices 2 and 3 stay null, and neither saveState nor loadState touches them.
      heroData=new byte[6][];
      heroData[0]=new byte[0];
      heroData[1]=new byte[]{12,12,12,12,12,12,12};
      heroData[4]=new byte[60];
      heroData[5]=new byte[20];
      for(int l=0;l<20;l++)
      {
         // -1 marks an empty entry, so all 20 entries start empty.
         heroData[5][l]=-1;
      }
      heroByte=0;
      primaryStat=30;
      secondaryStat=20;
      quest=0;
   }

   /**
    * Schreibt den automatischen Spielstand: Quest, Zeit, Namenslänge, Name, heroByte, dann der Rest wie im Slot.
    */
   void saveState() throws IOException
   {
      ByteArrayOutputStream bytes=new ByteArrayOutputStream();
      DataOutputStream output=new DataOutputStream(bytes);
      output.writeShort(quest);
      output.writeLong(System.currentTimeMillis());
      // write keeps only the low 8 bits, so a name longer than 255 codes does not read back. With
      // a 5-code name the length is byte 10 and heroByte is byte 16.
      output.write(heroData[0].length);
      output.write(heroData[0]);
      output.write(heroByte);
      output.write(heroData[1]);
      output.writeShort(primaryStat);
      output.writeShort(secondaryStat);
      output.write(heroData[4]);
      output.write(heroData[5]);
      midlet.saveRecord(midlet.autoSaveName,bytes.toByteArray());
   }

   /**
    * Liest einen Spielstand ab offset, aus einem Slot (ohne Name und heroByte) oder aus dem automatischen Spielstand.
    */
   public void loadState(byte[] data,int offset,boolean slot) throws IOException
   {
      DataInputStream input=new DataInputStream(new ByteArrayInputStream(data,offset,data.length-offset));
      quest=input.readShort();
      // Skips the 8-byte timestamp.
      input.skipBytes(8);
      // Only the autosave carries the name and heroByte; loading a slot keeps the current ones.
      if(!slot)
      {
         heroData[0]=new byte[input.read()];
         input.readFully(heroData[0]);
         heroByte=input.readByte();
      }
      // readFully fills the existing arrays, so heroData[1], [4] and [5] must already have lengths
      // 7, 60 and 20.
      input.readFully(heroData[1]);
      primaryStat=input.readShort();
      secondaryStat=input.readShort();
      input.readFully(heroData[4]);
      input.readFully(heroData[5]);
   }

   /**
    * Spiel-Thread: setzt den automatischen Spielstand fort oder beginnt ein neues Spiel, dann Tasten bis zum Beenden.
    */
   public void run()
   {
      try
      {
         if(!midlet.restoreAutosave())
         {
            if(!newGame())
            {
               midlet.destroyApp(true);
               return;
            }
            // Saved at once, so a restart resumes this hero instead of asking for a name again.
            saveState();
         }
         showQuest();
         // Ends once the midlet no longer holds this canvas.
         while(midlet.canvas==this)
         {
            int action=getGameAction(waitKey());
            if(action==UP||action==DOWN)
            {
               // Clamped to 0..lines.size()-1; with no lines, scroll stays 0.
               scroll=Math.max(0,Math.min(lines.size()-1,scroll+(action==UP?-1:1)));
               repaint();
            }
            else if(action==FIRE)
            {
               // On the last quest FIRE does nothing.
               if(quest<questCount-1)
               {
                  quest++;
                  saveState();
                  showQuest();
               }
            }
            else
            {
               // Every other action opens the menu, and so does a key that has no game action.
               menu();
            }
         }
      }
      catch(Exception e)
      {
         midlet.showError(e.toString());
      }
   }

   /** Fragt den Namen ab und erzeugt einen neuen Helden; false bei Abbruch. */
   boolean newGame()
   {
      byte[] name=midlet.promptName();
      if(name==null)return false;
      initState();
      heroData[0]=name;
      return true;
   }

   /** Menü: führt den gewählten Punkt aus. */
   void menu() throws IOException
   {
      boolean changed=false;
      // A cancelled menu gives -1, which matches no case and only redraws the quest.
      switch(selectEntry(MENU_TITLE,MENU,7,true))
      {
         case 0:
            changed=newGame();
            break;
         case 1:
            int slot=selectEntry(SAVE_TITLE,SLOT_NAMES,midlet.recordCount,true);
            if(slot>=0)
            {
               // The autosave is rewritten before saveSlot is called with the chosen slot.
               saveState();
               midlet.saveSlot(slot);
            }
            break;
         case 2:
            changed=midlet.loadTopRecord();
            break;
         case 3:
            midlet.uploadGame(heroData);
            break;
         case 4:
            changed=midlet.downloadGame();
            break;
         case 5:
            midlet.clearSaves();
            break;
         case 6:
            midlet.destroyApp(true);
            // Returns without showQuest; the loop in run ends once the midlet no longer holds this
            // canvas.
            return;
      }
      // A new or loaded hero is autosaved at once, so a restart resumes it.
      if(changed)saveState();
      showQuest();
   }

   /** Lädt Text und Bild der aktuellen Quest und zeigt sie an. */
   void showQuest()
   {
      midlet.loadPage(0,quest);
      midlet.loadPage(1,quest);
      // Only the first loadedLengths bytes belong to this page, because the buffer is sized for
      // the largest page.
      picture=Image.createImage(midlet.pageData[1],0,midlet.loadedLengths[1]);
      lines=wrap(text(midlet.pageData[0],midlet.loadedLengths[0]));
      scroll=0;
      mode=QUEST;
      repaint();
   }

   /** Bricht Text an Leerzeichen in Zeilen um, die in die Breite des Canvas passen. */
   Vector wrap(String text)
   {
      Vector result=new Vector();
      Font font=Font.getDefaultFont();
      int start=0;
      while(start<text.length())
      {
         int end=text.length();
         // Cuts back to the last space before end, or by one character when there is no space
         // after start. A single character is always kept, so each pass moves start forward.
         while(end>start+1&&font.stringWidth(text.substring(start,end))>getWidth())
         {
            int space=text.lastIndexOf(' ',end-1);
            end=(space>start)?space:end-1;
         }
         result.addElement(text.substring(start,end));
         // Spaces at the break are dropped, so no line starts with one.
         for(start=end;start<text.length()&&text.charAt(start)==' ';start++);
      }
      return result;
   }

   /**
    * Auswahlliste unter strings[title]; Einträge strings[first+i] oder, bei first -1, die belegten Slots nach midlet.sortIndex.
    * @return gewählter Index, -1 bei Abbruch (nur mit cancel) oder ohne belegten Slot
    */
   public int selectEntry(int title,int first,int count,boolean cancel)
   {
      if(first<0)
      {
         // absteigend sortiert: belegte Slots stehen vorn
         for(count=0;count<midlet.recordCount&&midlet.sortKeys[count]!=0;count++);
         // With no occupied slot, -1 is returned and the list is never shown.
         if(count==0)return -1;
      }
      listTitle=title;
      listFirst=first;
      listCount=count;
      selected=0;
      mode=LIST;
      while(true)
      {
         repaint();
         int action=getGameAction(waitKey());
         if(action==UP)
         {
            // Adding count keeps the remainder non-negative: with 3 entries, UP on entry 0 gives
            // 2.
            selected=(selected+count-1)%count;
         }
         else if(action==DOWN)
         {
            selected=(selected+1)%count;
         }
         else if(action==FIRE)
         {
            break;
         }
         else if(cancel)
         {
            selected=-1;
            break;
         }
      }
      // There is no repaint here; the caller redraws.
      mode=QUEST;
      return selected;
   }

   /** Text eines Listeneintrags; Slots zeigen ihre Zeit. */
   String entry(int index)
   {
      // For slots, the index is the position in the list, and its time comes from sortKeys[index].
      if(listFirst>=0)return text(strings[listFirst+index],strings[listFirst+index].length);
      Calendar calendar=Calendar.getInstance();
      calendar.setTime(new Date(midlet.sortKeys[index]));
      int[] fields={Calendar.DAY_OF_MONTH,Calendar.MONTH,Calendar.YEAR,Calendar.HOUR_OF_DAY,Calendar.MINUTE,Calendar.SECOND};
      StringBuffer time=new StringBuffer();
      for(int l=0;l<6;l++)
      {
         // Monate zählen ab 0
         int value=calendar.get(fields[l])+(l==1?1:0);
         time.append(value<10?"0":"").append(value);
         // The separators give the format DD.MM.YYYY HH:MM:SS.
         if(l<5)time.append(".. ::".charAt(l));
      }
      return time.toString();
   }

   /** Bildschirm für eine Übertragung vorbereiten. */
   public void prepareTransfer()
   {
      // warten, bis der Canvas wieder angezeigt wird: ein verspäteter Wechsel verdrängte sonst den Alert eines Fehlers
      while(midlet.display.getCurrent()!=this)
      {
         Thread.yield();
      }
      message=null;
      barValue=0;
      mode=TRANSFER;
      repaint();
   }

   /** Meldung während der Übertragung anzeigen. */
   public void showMessage(byte[] text)
   {
      message=text;
      repaint();
   }

   /** Fortschrittsbalken in Zeile line auf value/max setzen. */
   public void showProgress(int line,int value,int max)
   {
      barLine=line;
      barValue=value;
      barMax=max;
      repaint();
   }

   /** Wartet auf eine Taste; 0, wenn das MIDlet beendet wurde. */
   int waitKey()
   {
      synchronized(midlet)
      {
         while(key==0&&midlet.canvas==this)
         {
            midlet.waitForCommand();
         }
         int pressed=key;
         // Clearing key consumes it. A second press before this line overwrites the first.
         key=0;
         return pressed;
      }
   }

   /** Merkt sich die Taste und weckt den Spiel-Thread. */
   protected void keyPressed(int keyCode)
   {
      synchronized(midlet)
      {
         // notify needs the monitor of midlet, which is why this block is synchronized; waitKey
         // waits under the same lock.
         key=keyCode;
         midlet.notify();
      }
   }

   /** Zeichnet die aktuelle Anzeige. */
   protected void paint(Graphics g)
   {
      Font font=Font.getDefaultFont();
      int height=font.getHeight(),width=getWidth(),y=0;
      g.setColor(0xffffff);
      g.fillRect(0,0,width,getHeight());
      g.setColor(0);
      g.setFont(font);
      if(mode==LIST)
      {
         g.drawString(text(strings[listTitle],strings[listTitle].length),0,0,Graphics.TOP|Graphics.LEFT);
         for(int l=0;l<listCount;l++)
         {
            y+=height;
            if(l==selected)
            {
               // The selected row is drawn inverted: a black bar with white text, then the colour
               // is set back to black.
               g.fillRect(0,y,width,height);
               g.setColor(0xffffff);
            }
            g.drawString(entry(l),2,y,Graphics.TOP|Graphics.LEFT);
            g.setColor(0);
         }
      }
      else if(mode==TRANSFER)
      {
         if(message!=null)g.drawString(text(message,message.length),0,0,Graphics.TOP|Graphics.LEFT);
         // Bar rows start below the message on row 0, so barLine 0 is drawn one font height down.
         y=(barLine+1)*height;
         g.drawRect(0,y,width-1,height);
         // The fill width is proportional: value 3 of max 4 on 240 pixels gives 180.
         g.fillRect(0,y,barValue*width/barMax,height);
      }
      else if(heroData!=null)
      {
         g.drawString(text(heroData[0],heroData[0].length),0,0,Graphics.TOP|Graphics.LEFT);
         y=height;
         if(picture!=null)
         {
            g.drawImage(picture,width/2,y,Graphics.TOP|Graphics.HCENTER);
            y+=picture.getHeight();
         }
         for(int l=scroll;l<lines.size();l++,y+=height)
         {
            g.drawString((String)lines.elementAt(l),0,y,Graphics.TOP|Graphics.LEFT);
         }
      }
   }
}
