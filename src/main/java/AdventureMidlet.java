import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** Hauptklasse, initialisiert und setzt GameCanvas ein. Dient außerdem als CommandListener. */
public final class AdventureMidlet
extends MIDlet
implements CommandListener
{
   /** Hauptcanvas */
   public GameCanvas canvas;
   /** Canvas-Display */
   public Display display;

   /** Dateiname fürs manuelle Speichern. */
   public final String manualSaveName="savegame";
   /** Dateiname für automatischen Gamesicherung */
   public final String autoSaveName="autosave";
   
   /** Lese-Puffer je Datenart. */
   public final byte[][] pageData=new byte[3][];
   /** Länge der eingelesenen Daten je Datenart. */
   public final int[] loadedLengths=new int[3];
   public final short[] pageFlags=new short[3];
   /** Offsets der Quests in den Datendateien */
   public final short[][] pageOffsetTable=new short[3][];
   /** Questnummern, mit denen jeweils eine neue Datendatei beginnt */
   public final short[][] fileStarts=new short[3][];

   /** Texte des Canvas */
   byte[][] strings;
   
   /** Namensanfänge der Datendateien */
   public final String[] resourceKinds={"text","pics"};

   /** Monitorobjekt für synchronisierte Abschnitte für RMS-Operationen. */
   Object storeLock=new Object();
   
   /** Kodiertes Username für den Upload; Prinzip der Kodierung siehe encodeText(). */
   public byte[] userBytes;
   /** Passwort für Upload. */
   public byte[] passwordBytes;
   /** OK-Command */
   public Command okCommand=new Command("OK",Command.OK,1);
   /** Senden-Command */
   public Command sendCommand=new Command("Senden",Command.OK,1);
   /** Abbrechen-Command */
   public Command cancelCommand=new Command("Abbrechen",Command.CANCEL,2);

   /** Größe eines Speicherslots; Anzahl der Slots. */
   public int recordSize, recordCount;

   /** Zeitstempel der Slots zum Sortieren */
   long[] sortKeys;
   /** Slotindizes in sortierter Reihenfolge */
   byte[] sortIndex;

   /** Server-Fehlermeldungen, nach Fehlercode indiziert. */
   public String[] serverErrors={
      "OK",
      "unbekannter User",
      "Falsches Passwort oder bereits vergebener Benutzername. Bitte versuchen Sie es erneut.",
      "Dieses Abenteuer hast du schon bestanden."
   };
   
   /** URL des Servers */
   public final String serverUrl="http://adventure.example/dsaServer";
   /** URL des Servers, finale Zeichenfolge für direkte Anfragen */
   public final String serverQueryUrl="http://adventure.example/dsaServer?x=";

   /** Puffer für Anfragen an den Server */
   StringBuffer requestBuffer;
   
   /**
    * Startet MIDlet; beim ersten Start: erzeuge GameCanvas, zeige es an und starte dessen Thread.
    */
   public final void startApp()
   {
      System.gc();
      // MIDP calls startApp again after a pause, and this check keeps setup and thread start to
      // the first call.
      if(display==null)
      {
         canvas=new GameCanvas(this);
         strings=canvas.strings;
         display=Display.getDisplay(this);
         display.setCurrent(canvas);
         System.gc();
         (new Thread(canvas)).start();
      }
   }
   
   /**
    * Zwischenstopp
    */
   public final void pauseApp()
   {
      notifyPaused();
   }

   /**
    * Beenden...
    */
   public final void destroyApp(boolean unconditional)
   {
      canvas=null;
      System.gc();
      // warten, bis laufende RMS-Operationen abgeschlossen sind
      synchronized(storeLock)
      {
      }
      // Thread noch Gelegenheit geben, zu terminieren
      Thread.yield();
      notifyDestroyed();
   }
   
   /**
    * Frage nach Username und Passwort; true, wenn mit Senden bestätigt.
    */
   boolean promptCredentials(String cap)
   {
      Form form=new Form(cap);
      TextField name=new TextField("Username","",12,TextField.EMAILADDR);
      TextField passw=new TextField("Passwort","",12,TextField.PASSWORD|TextField.EMAILADDR);
      form.append(name);
      form.append(passw);
      
      // Send and Cancel arrive at commandAction, and promptCredentials compares them with
      // lastCommand by identity.
      form.setCommandListener(this);
      form.addCommand(sendCommand);
      form.addCommand(cancelCommand);
      display.setCurrent(form);
      
      boolean ok;
      // Repeats while Send is chosen but a field has no encodable character. Cancel leaves the
      // loop even if userBytes or passwordBytes is null.
      do
      {
         userBytes=null;
         passwordBytes=null;
         System.gc();
         waitForCommand();
         ok=(lastCommand==sendCommand);
         // in jedem Fall die Eingaben kodieren
         userBytes=encodeText(name.getString());
         passwordBytes=encodeText(passw.getString());
      }
      while(ok&&(userBytes==null||passwordBytes==null));
      if(ok)
      {
         // Zeichencodes auf den für den Server benötigten Bereich abbilden
         for(int z=0;z<userBytes.length;z++)
         {
            userBytes[z]=canvas.toServerCode(userBytes[z]);
         }
         for(int z=0;z<passwordBytes.length;z++)
         {
            passwordBytes[z]=canvas.toServerCode(passwordBytes[z]);
         }
      }
      
      display.setCurrent(canvas);
      
      return ok;
   }

   /**
    * Wartet, bis commandAction() ein Command meldet.
    */
   public final synchronized void waitForCommand()
   {
      // Waits without a condition until commandAction calls notify. The caller must not be the
      // thread that delivers commandAction, or it is never woken.
      try{wait();}
      catch(Exception e){}
   }

   /** Ersetzt den Inhalt des RecordStores durch einen Datensatz.
    * @param name Dateiname
    * @param data Daten
    */
   boolean saveRecord(String name,byte[] data)
   {
      boolean ok=true;
      synchronized(storeLock)
      {
         // Clearing first leaves exactly one record, which loadRecord returns as the first
         // enumerated one.
         clearRecordStore(name);

         RecordStore store=null;
         try
         {
            store=RecordStore.openRecordStore(name,true);
            store.addRecord(data,0,data.length);
         }
         catch(Exception e)
         {
            showError(e.toString());
            ok=false;
         }
         try
         {
            store.closeRecordStore();
         }
         catch(Exception e)
         {
         }
      }
      
      return ok;
   }
   
   /**
    * Lädt Daten des ersten Eintrags im mit dem übergebenen Namen bezeichneten RecordStore. Sind keine Daten im RecordStore, wird null zurückgegeben.
    */
   byte[] loadRecord(String name)
   {
      byte[] data=null;
      synchronized(storeLock)
      {
         RecordStore store=null;
         RecordEnumeration re=null;
         
         try
         {
            // A missing store throws, and so does an empty one via nextRecordId. In both cases the
            // method returns null.
            store=RecordStore.openRecordStore(name,false);
            re=store.enumerateRecords(null,null,false);
            data=store.getRecord(re.nextRecordId());
         }
         catch(Exception e)
         {
         }
         if(re!=null)re.destroy();
   
         try
         {
            store.closeRecordStore();
         }
         catch(Exception e)
         {
         }
      }
      return data;
   }
   
   /** Löscht alle Records in einem RecordStore und danach den RecordStore selbst */
   public final void clearRecordStore(String name)
   {
      RecordStore store=null;
      
      try
      {
         store=RecordStore.openRecordStore(name,false);
         RecordEnumeration re=store.enumerateRecords(null,null,false);
         while(re.hasNextElement())
         {
            store.deleteRecord(re.nextRecordId());
         }
         re.destroy();
         store.closeRecordStore();
         RecordStore.deleteRecordStore(name);
      }
      catch(Exception e)
      {
      }
   }
   
   /**
    * Kodiert übergebenen Text mit der Zeichentabelle des Canvas; nicht kodierbare Zeichen werden übersprungen.
    * @return Byte-Array, das den Text repräsentiert, oder null, wenn kein Zeichen kodierbar ist.
    */
   public byte[] encodeText(String text)
   {
      byte[] data=null;
      int length=0;

      // The first pass counts encodable characters so the array can be sized exactly, and the
      // second pass fills it. Negative codes are skipped, and an empty text gives null.
      for(int l=0;l<text.length();l++)
      {
         if(canvas.charCode(text.charAt(l))>=0)
         {      
            ++length;
         }
      }
      if(length>0)
      {
         data=new byte[length];
         for(int l=0,k=0;l<text.length();l++)
         {
            int code=canvas.charCode(text.charAt(l));
            if(code>=0)data[k++]=(byte)code;
         }
      }

      return data;
   }
   
   /**
    * Frage einen Namen ab; null bei Abbruch.
    */
   byte[] promptName()
   {
      byte[] name=null;
      TextBox box=new TextBox("Name","",12,TextField.EMAILADDR);
      box.setCommandListener(this);
      box.addCommand(okCommand);
      box.addCommand(cancelCommand);
      display.setCurrent(box);
      boolean ok;
      do
      {
         waitForCommand();
         ok=(lastCommand==okCommand);
         name=encodeText(box.getString());
      }
      while(ok&&name==null);
      display.setCurrent(canvas);
      // Cancel always yields null, even if the text could be encoded.
      if(!ok)name=null;
      return name;
   }

   /** Lösche alle RecordStores (also Spielstände und Autosave) */
   public final void clearSaves()
   {
      synchronized(storeLock)
      {
         clearRecordStore(manualSaveName);
         clearRecordStore(autoSaveName);
      }
   }
   
   /** Lädt den automatischen Spielstand, falls vorhanden. */
   boolean restoreAutosave() throws Exception
   {
      byte[] rec=loadRecord(autoSaveName);
      if(rec!=null)
      {
         canvas.initState();
         canvas.loadState(rec,0,false);
         return true;
      }
      return false;
   }

   /** Speichert den automatischen Spielstand mit Zeitstempel in Slot slot der manuellen Spielstände. */
   public final void saveSlot(int slot)
   {
      byte[] slots=loadRecord(manualSaveName);
      // With no manual saves yet, all slots start zero-filled, i.e. with timestamp 0.
      if(slots==null)slots=new byte[recordCount*recordSize];
      
      byte[] autoData=loadRecord(autoSaveName);
      long time=System.currentTimeMillis();
      // The autosave record holds a name block at offset 10: a length byte, then that many bytes
      // plus one more. The slot keeps bytes 0-1 and everything after the name block. For example,
      // a 100-byte autosave with name length 5 has a 7-byte block and a restSize of 100-10-7=83.
      // This method requires an existing autosave record, and restSize must fit into
      // recordSize-10.
      int nameStart=10,restSize=autoData.length-(autoData[nameStart]+2)-nameStart;

      // Slot layout: bytes 0-1 come from the autosave, bytes 2-9 hold the timestamp, and the rest
      // of the autosave starts at byte 10.
      int recordStart=slot*recordSize;
      System.arraycopy(autoData,0,slots,recordStart,2);

      // Zeitstempel, höchstwertiges Byte zuerst
      for(int l=0;l<8;l++)
      {
         // Pass l=0 writes the lowest byte to recordStart+9, so the timestamp is big-endian in
         // bytes 2-9. loadTopRecord reads it back in that order.
         slots[(recordStart+9)-l]=(byte)time;
         time>>=8;
      }
      System.arraycopy(autoData,nameStart+(autoData[nameStart]+2),slots,recordStart+10,restSize);
      
      saveRecord(manualSaveName,slots);
      
      slots=null;
      System.gc();
   }

   /**
    * Lässt einen Spielstand aus den nach Zeit sortierten Slots auswählen und lädt ihn.
    * @return false bei Abbruch oder Fehler
    */
   boolean loadTopRecord()
   {
      try
      {
         if(sortKeys==null)sortKeys=new long[recordCount];
         if(sortIndex==null)sortIndex=new byte[recordCount];

         // Slots laden
         byte[] slots=loadRecord(manualSaveName);
         // Without stored slots, a zero-filled array is still listed, so every slot has key 0.
         if(slots==null)slots=new byte[recordCount*recordSize];
         
         // Zeitstempel der Slots auslesen
         for(int l=0,m=0;l<recordCount;l++,m+=recordSize)
         {
            long key=0;
            for(int n=2;n<10;n++)
            {
               // Rebuilds the big-endian timestamp. Slots that were never written are all zero,
               // get key 0, and sort to the end.
               key=(key<<8)|(slots[m+n]&255);
            }
            
            sortIndex[l]=(byte)l;
            sortKeys[l]=key;
         }

         // absteigend nach Zeit sortieren
         for(int l=0;l<recordCount;l++)
         {
            // Selection sort, newest first. sortIndex is swapped together with sortKeys, so
            // sortIndex[i] is the slot shown at position i.
            int maxIndex=l;
            for(int m=l+1;m<recordCount;m++)
            {
               if(sortKeys[m]>sortKeys[maxIndex])
               {
                  maxIndex=m;
               }
            }
            
            if(maxIndex!=l)
            {
               byte tmpByte=sortIndex[l];
               sortIndex[l]=sortIndex[maxIndex];
               sortIndex[maxIndex]=tmpByte;
               long tmpLong=sortKeys[l];
               sortKeys[l]=sortKeys[maxIndex];
               sortKeys[maxIndex]=tmpLong;
            }
         }
         
         // Auswahl durch den Nutzer
         int selected=canvas.selectEntry(14,-1,recordCount,true);
         if(selected>=0)
         {
            // Converts the chosen list position back to its slot and then to that slot's byte
            // offset.
            canvas.loadState(slots,sortIndex[selected]*recordSize,true);
            return true;
         }
         else
         {
            return false;
         }
      }
      catch(Exception e)
      {
         return false;
      }
   }
   
   /**
    * Gibt den Offset in der Datendatei zurück, an dem die Quest questNo beginnt. Beginnt mit der Quest eine neue Datei, wird 0 zurückgegeben.
    */
   public int getPageOffset(int page,int questNo)
   {
      if(questNo>0)
      {
         // pageOffsetTable[page][q] is the end offset of quest q in its file. Quest q therefore
         // starts where quest q-1 ends. For example, with entries {40,90}, quest 1 covers bytes 40
         // to 90.
         int value=pageOffsetTable[page][questNo-1];

         // Quests, mit denen eine neue Datei beginnt, starten bei Offset 0
         for(int l=0;l<fileStarts[page].length;l++)
         {
            if(fileStarts[page][l]==questNo)
            {
               value=0;
            }
         }

         return value;
      }
      else return 0;
   }
   
   /**
    * Lädt die Daten der Quest questNo aus der passenden Datendatei in pageData[pageNo].
    * @return true bei Erfolg
    */
   boolean loadPage(int pageNo,int questNo)
   {
      System.gc();
      // Offset der Quest in ihrer Datei
      int pageOffset=getPageOffset(pageNo,questNo);

      // zu lesende Datei bestimmen, also, an welchem Quest-Index sie anfängt
      int level;
      // Stops at the first file whose start quest is greater than questNo, and the decrement steps
      // back to the file that contains it. With fileStarts {0,5,9} and questNo 6, the loop ends at
      // 2, so the file is text1.dat or pics1.dat. fileStarts[pageNo][0] must not exceed questNo.
      for(level=0;level<fileStarts[pageNo].length&&questNo>=fileStarts[pageNo][level];level++);
      level--;
      DataInputStream input=null;
      String name=resourceKinds[pageNo]+level;
      String path="/"+name+".dat";
      InputStream inputStream=getClass().getResourceAsStream(path);
      if(inputStream!=null)
      {
         input=new DataInputStream(inputStream);
      }
      else
      {
         showError(name+" konnte nicht ge\u00f6ffnet werden. Programm wird beendet.");
         destroyApp(false);
      }

      try
      {
         input.skipBytes(pageOffset);
         // Length is the quest's end offset minus its start. pageData[pageNo] must already be at
         // least this large. A length of 0 makes the method return false.
         loadedLengths[pageNo]=(short)(pageOffsetTable[pageNo][questNo]-pageOffset);

         input.readFully(pageData[pageNo],0,loadedLengths[pageNo]);
         input.close();
         input=null;
      }
      catch(Exception e)
      {
         return false;
      }

      System.gc();
      return loadedLengths[pageNo]!=0;
   }

    /**
     * Hängt die unteren digits Hex-Ziffern von val an requestBuffer an.
     */
    public final void appendHex(int digits,int val)
    {
       for(int l=digits-1;l>=0;l--)
       {
          // Only the low 4*digits bits are used. For example, 0x2A gives "2A", and a byte of -1
          // gives "FF" despite sign extension.
          int nr=((val>>(l*4))&15);
          if(nr<10)
          {
             requestBuffer.append((char)('0'+nr));
          }
          else
          {
             requestBuffer.append((char)('A'+nr-10));
          }
       }
    }

    /** Hängt Länge und Inhalt des Arrays hexadezimal an requestBuffer an. */
    public final void appendHexArray(byte[] arr)
    {
       // Two hex digits cover lengths up to 255. Credentials are at most 12 bytes, because
       // encodeText only drops characters from 12-character fields.
       appendHex(2,arr.length);
       for(int l=0;l<arr.length;l++)
       {
          appendHex(2,arr[l]);
       }
    }

   /**
    * Lade momentanen Spielstand auf Server hoch.
    * @return true bei Erfolg
    */
   public boolean uploadGame(byte[][] gameFields)
   {
      if(!promptCredentials("Held speichern"))return false;
      HttpConnection con=null;

      DataOutputStream dataOutput=null;
      int responseCode=-1;

      try
      {
         canvas.prepareTransfer();
         
         con=(HttpConnection)Connector.open(serverUrl);
         con.setRequestMethod(HttpConnection.POST);
         dataOutput=con.openDataOutputStream();
         canvas.showMessage(strings[102]);

         dataOutput.write(0);
         dataOutput.write(userBytes.length);
         dataOutput.write(userBytes);

         dataOutput.write(passwordBytes.length);
         dataOutput.write(passwordBytes);
         
         dataOutput.write(2);
         dataOutput.write(7);
            
         dataOutput.write(2);
         dataOutput.write(gameFields[0].length);
         dataOutput.write(gameFields[0]);
         dataOutput.write(1);

         dataOutput.write(canvas.heroByte);
         dataOutput.write(gameFields[1].length);
         dataOutput.write(gameFields[1]);
         
         dataOutput.write(2);
         dataOutput.writeShort(canvas.primaryStat);

         dataOutput.write(2);
         dataOutput.writeShort(canvas.secondaryStat);

         canvas.showProgress(1,1,5);

         // Einträge von gameFields[4] ungleich 0 in drei Blöcken zu je 20 als (Index, Wert)-Paare
         int total=gameFields[4].length;
         int offset=0;
         for(int l=0;l<3;l++,offset+=20)
         {
            int end=offset+Math.min(20,total-offset);
            
            int pairs=0;
            for(int k=offset;k<end;k++)
            {
               if(gameFields[4][k]!=0)++pairs;
            }
            
            // The count is in bytes, i.e. two per (index, value) pair. downloadGame halves it
            // again.
            dataOutput.write(pairs*2);
            
            for(int k=offset;k<end;k++)
            {
               if(gameFields[4][k]!=0)
               {
                  dataOutput.write(k);
                  dataOutput.write(gameFields[4][k]);
               }
            }
            canvas.showProgress(1,l+1,5);
         }

         // nicht negative Einträge von gameFields[5]
         
         int warriors=0;
         // gameFields[5] needs at least 20 entries. Only non-negative values are sent, without
         // their positions, and downloadGame stores them packed from index 0.
         for(int k=0;k<20;k++)
         {
            if(gameFields[5][k]>=0)++warriors;
         }
         dataOutput.write(warriors);
         for(int k=0;k<20;k++)
         {
            if(gameFields[5][k]>=0)
            {
               dataOutput.write(gameFields[5][k]);
            }
         }

         dataOutput.close();
         
         canvas.showProgress(1,5,5);

         // Antwort: 0 bei Erfolg, sonst Fehlercode
         InputStream dataInput=con.openInputStream();
         // read() returns -1 on an empty response. No message is shown then, and the method
         // returns false.
         responseCode=dataInput.read();
         if(responseCode>0)
         {
            if(responseCode<serverErrors.length)
            {
               showError(serverErrors[responseCode]);
            }
            else
            {
               showError("unbekannter Fehler: "+responseCode);
            }
         }
         dataInput.close();
         con.close();
      }
      catch(Exception e)
      {
         showError(e.toString());
      }
      
      return responseCode==0;
   }

   /**
    * Fragt Username und Passwort ab und lädt den Helden vom Server.
    * @return true bei Erfolg
    */
   boolean downloadGame()
   {
      if(!promptCredentials("Held laden")){return false;}
      HttpConnection con=null;
      DataInputStream dataInput=null;
      // Fehlerwert für Nichterfolg
      byte responseCode=-1;
      try
      {
         canvas.prepareTransfer();
         canvas.showMessage(strings[103]);

         requestBuffer=new StringBuffer(serverQueryUrl);
         // The query starts with 1, while the upload body starts with 0. The remaining bytes
         // follow the same credential layout as the upload.
         appendHex(2,1);
         appendHexArray(userBytes);
         appendHexArray(passwordBytes);
         appendHex(2,2);
         appendHex(2,7);
         appendHex(2,1);
         
         con=(HttpConnection)Connector.open(requestBuffer.toString());
         con.setRequestMethod(HttpConnection.GET);
         System.err.println("Daten gesendet");

         dataInput=new DataInputStream(con.openInputStream());
         Thread.yield();
         System.err.println("length: "+con.getLength());

         // The code is read as a signed byte, so codes of 128 or more turn negative and are
         // reported as unknown.
         responseCode=dataInput.readByte();
         if(responseCode==0)
         {
            // Initialisiere Feldwerte und primitive Typen 
            canvas.initState();
            
            canvas.heroData[0]=new byte[dataInput.read()];
            dataInput.readFully(canvas.heroData[0]);

            // Einzelwerte, jeweils mit vorangestelltem Längenbyte
            dataInput.read();
            canvas.heroByte=dataInput.readByte();
            // This skipped byte is the length of heroData[1]. readFully fills the array initState
            // created, so its size must match what the server sends.
            dataInput.read();
            dataInput.readFully(canvas.heroData[1]);
            dataInput.read();
            canvas.primaryStat=dataInput.readShort();
            dataInput.read();
            canvas.secondaryStat=dataInput.readShort();
                  canvas.showProgress(1,1,5);

            // (Index, Wert)-Paare für heroData[4] in drei Blöcken
            for(int l=0;l<3;l++)
            {
               Thread.yield();
               // The count byte gives bytes, and halving it gives the number of (index, value)
               // pairs. Indices are unsigned, 0 to 255.
               int length=dataInput.readUnsignedByte()/2;
               for(int k=0;k<length;k++)
               {
                  int i=dataInput.readUnsignedByte();
                  canvas.heroData[4][i]=dataInput.readByte();
               }
                  canvas.showProgress(1,l+1,5);
            }
            Thread.yield();

            int length=dataInput.readUnsignedByte();
            for(int l=0;l<length;l++)
            {
               canvas.heroData[5][l]=dataInput.readByte();
            }
                  canvas.showProgress(1,5,5);
         }
         else
         {
            if(responseCode>0&&responseCode<serverErrors.length)
            {
               // Fehlerrückgabe, dann anzeigen
               showError(serverErrors[responseCode]);
            }
            else
            {
               // unbekannter Fehlercode
               showError("unbekannter Fehler: "+responseCode);
            }
         }
      }
      catch(Exception e)
      {
         showError(e.toString());
         responseCode=-1;
      }
      
      try{dataInput.close();}
      catch(Exception e){}
      try{con.close();}
      catch(Exception e){}

      display.setCurrent(canvas);
      
      return responseCode==0;
   }

   /**
    * Zeigt eine Fehlermeldung an und wartet auf ein Command.
    */
   public final void showError(String errMessage)
   {
      Alert alert=new Alert("Fehler",errMessage,null,null);
      alert.setTimeout(Alert.FOREVER);
      alert.setCommandListener(this);
      // Once a listener is set, dismissing the alert no longer switches the display by itself, so
      // canvas is set again after the wait.
      display.setCurrent(alert,canvas);
      waitForCommand();
      display.setCurrent(canvas);
   }

   Command lastCommand;
   /**
    * Merkt sich das ausgelöste Command und weckt den wartenden Thread.
    */
   public final synchronized void commandAction(Command command,Displayable display)
   {
      lastCommand=command;
      notify();
   }

}
