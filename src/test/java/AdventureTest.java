/*
 * Runs the MIDlet end to end in MicroEmulator's headless mode, with record stores kept in memory.
 * Each test launches it, finds the thread that runs GameCanvas, and then drives it by key presses
 * and commands. After every step the test polls until that thread is parked in waitForCommand()
 * and a condition holds. The helpers build on each other: settle() underlies press() and
 * command(), and enterName(), credentials(), transfer() and alert() combine them into whole menu
 * flows. Hero transfers go to a local HeroServer that the JVM reaches as its HTTP proxy.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Spielt das MIDlet in MicroEmulators Headless-Modus, mit RMS im Speicher. */
public class AdventureTest
{
   /**
    * The negative sign tells press() to send the 1 key's raw code. The menu tests rely on its game
    * action being none of UP, DOWN or FIRE, because the run loop opens menu() for any other
    * action.
    */
   static final int MENU=-Canvas.KEY_NUM1;
   AdventureMidlet midlet;
   GameCanvas canvas;
   Thread game;

   @Before
   public void start() throws Exception
   {
      launch(() -> Headless.main(new String[]{"--usesystemclassloader","AdventureMidlet"}));
   }

   /** Startet das MIDlet und merkt sich seinen Spiel-Thread. */
   void launch(Runnable starter) throws Exception
   {
      // Threads alive before the start are recorded so that only a thread created by this launch
      // can be picked as the game thread; this matters again on the relaunch in
      // quitAndStartAgainResumes.
      Set<Thread> before=new HashSet<>(Thread.getAllStackTraces().keySet());
      starter.run();
      midlet=(AdventureMidlet)MIDletBridge.getCurrentMIDlet();
      canvas=midlet.canvas;
      game=null;
      settle(() ->
      {
         for(Thread thread:Thread.getAllStackTraces().keySet())
         {
            StackTraceElement[] stack=thread.getStackTrace();
            // The frame just above the bottom one is the Runnable's run(), so a GameCanvas class
            // there marks the thread that runs the canvas.
            if(!before.contains(thread)&&stack.length>1&&stack[stack.length-2].getClassName().equals("GameCanvas"))game=thread;
         }
         return game!=null;
      });
   }

   /** Wartet, bis der Spiel-Thread in waitForCommand() wartet und condition gilt. */
   void settle(BooleanSupplier condition) throws Exception
   {
      // Polls up to 1000 times at 5 ms, about five seconds. A missing or dead game thread counts
      // as settled, so startup and quitting do not hang.
      for(int l=0;l<1000;l++)
      {
         // erst die Bedingung, dann der Stack: so zählt nur ein Warten danach
         if(condition.getAsBoolean()&&(game==null||!game.isAlive()||waiting(game.getStackTrace())))return;
         Thread.sleep(5);
      }
      fail("Spiel-Thread wartet nicht");
   }

   /**
    * Matches waitForCommand anywhere in the stack, so a wait reached through waitKey() counts.
    */
   static boolean waiting(StackTraceElement[] stack)
   {
      for(StackTraceElement frame:stack)
      {
         if(frame.getMethodName().equals("waitForCommand"))return true;
      }
      return false;
   }

   Displayable current()
   {
      return midlet.display.getCurrent();
   }

   /** Drückt Tasten (Spielaktionen oder, wenn negativ, Tastencodes) am Canvas. */
   void press(int... actions) throws Exception
   {
      for(int action:actions)
      {
         settle(() -> current()==canvas);
         // Game actions are turned into this canvas's key codes. keyPressed is called directly, as
         // the platform would call it.
         canvas.keyPressed(action<0?-action:canvas.getKeyCode(action));
         // waitKey() resets key to 0 once it takes the press. Together with settle's wait check,
         // the next step sees the state after this key has been fully handled.
         settle(() -> canvas.key==0);
      }
   }

   /** Löst ein Command am aktuellen Displayable aus und wartet, bis es verlassen ist oder das Spiel endet. */
   void command(Command command) throws Exception
   {
      // Waits for the game thread to be idle first, so the displayable captured next is the one
      // the command is meant for.
      settle(() -> true);
      Displayable shown=current();
      MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command,shown);
      // nach notifyDestroyed() wechselt die Anzeige nicht immer noch
      settle(() -> current()!=shown||!game.isAlive());
   }

   /** Gibt im Namensdialog einen Namen ein; null bricht ab. */
   void enterName(String name) throws Exception
   {
      settle(() -> current() instanceof TextBox);
      if(name!=null)((TextBox)current()).setString(name);
      command(name!=null?midlet.okCommand:midlet.cancelCommand);
      // Returns either once a different screen is shown, or once the canvas is back in QUEST mode
      // after the name was handled.
      settle(() -> current()!=canvas||canvas.mode==GameCanvas.QUEST);
   }

   /** Füllt den Dialog für Username und Passwort aus und löst command aus. */
   void credentials(String user,String password,Command command) throws Exception
   {
      // Field 0 holds the user name and field 1 the password.
      settle(() -> current() instanceof Form);
      ((TextField)((Form)current()).get(0)).setString(user);
      ((TextField)((Form)current()).get(1)).setString(password);
      command(command);
   }

   /** Menü: Held senden (Eintrag 3) oder laden (4), mit Senden bestätigt. */
   void transfer(int entry,String user,String password) throws Exception
   {
      press(MENU);
      // The menu list starts at entry 0, so entry DOWN presses select that entry.
      for(int l=0;l<entry;l++)press(Canvas.DOWN);
      press(Canvas.FIRE);
      credentials(user,password,midlet.sendCommand);
   }

   /** Liest die Meldung des Alerts einer Übertragung und bestätigt ihn; commandAction() weckt dann das Spiel. */
   String alert() throws Exception
   {
      settle(() -> current() instanceof Alert);
      String text=((Alert)current()).getString();
      command(Alert.DISMISS_COMMAND);
      // Waits until the game thread has left the transfer screen before the next step.
      settle(() -> canvas.mode==GameCanvas.QUEST);
      return text;
   }

   /** Startet den Stand-in des Heldenservers; die JVM erreicht ihn als HTTP-Proxy. */
   HeroServer serve() throws Exception
   {
      // Port 0 lets the system choose a free port; the real port is read back from the bound
      // address.
      HeroServer server=new HeroServer(0);
      System.setProperty("http.proxyHost","127.0.0.1");
      System.setProperty("http.proxyPort",""+server.server.getAddress().getPort());
      return server;
   }

   /** Beantwortet die nächste Anfrage mit 0 und hero, in zwei Stücken, wie sie das Netz auch liefert. */
   void serveInPieces(byte[] hero) throws Exception
   {
      // Accepts a single connection on loopback and redirects the proxy port to it; the proxy host
      // set by serve() still applies.
      ServerSocket socket=new ServerSocket(0,1,InetAddress.getLoopbackAddress());
      System.setProperty("http.proxyPort",""+socket.getLocalPort());
      new Thread(() ->
      {
         try(ServerSocket server=socket;Socket client=server.accept())
         {
            BufferedReader request=new BufferedReader(new InputStreamReader(client.getInputStream()));
            while(!request.readLine().isEmpty());
            OutputStream answer=client.getOutputStream();
            // Content-Length counts the leading error byte 0. The first write carries that byte
            // and the first two hero bytes, and the rest follows 200 ms later, so the MIDlet must
            // read across separate arrivals.
            answer.write(("HTTP/1.1 200 OK\r\nContent-Length: "+(hero.length+1)+"\r\n\r\n").getBytes());
            answer.write(new byte[]{0,hero[0],hero[1]});
            answer.flush();
            Thread.sleep(200);
            answer.write(hero,2,hero.length-2);
         }
         catch(Exception e)
         {
            throw new RuntimeException(e);
         }
      }).start();
   }

   String screen()
   {
      // Shows the decoded hero name and the first wrapped line of the quest text.
      return GameCanvas.text(canvas.heroData[0],canvas.heroData[0].length)+": "+canvas.lines.elementAt(0);
   }

   @Test
   public void startWithoutSaveAsksForName() throws Exception
   {
      settle(() -> current() instanceof TextBox);
      Displayable box=current();
      // Pressing OK on the untouched name box must leave the same box in place. The sleep gives a
      // wrong screen switch time to happen.
      MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(midlet.okCommand,box);
      Thread.sleep(100);
      settle(() -> true);
      assertSame(box,current());
      enterName("Alrik");
      settle(() -> current()==canvas);
      assertEquals(0,canvas.quest);
      assertTrue(screen().startsWith("Alrik: Du stehst am Tor"));
   }

   @Test
   public void cancelAtFirstPromptQuits() throws Exception
   {
      // Cancelling the first prompt makes newGame() return false, so run() destroys the app and
      // the thread ends.
      enterName(null);
      assertFalse(game.isAlive());
      assertNull(midlet.canvas);
   }

   @Test
   public void fireGoesOnAndAutosaves() throws Exception
   {
      enterName("Alrik");
      press(Canvas.DOWN);
      assertEquals(1,canvas.scroll);
      // Scrolling is clamped at 0: one line down and two up ends at 0, not at -1.
      press(Canvas.UP,Canvas.UP);
      assertEquals(0,canvas.scroll);
      press(Canvas.FIRE);
      assertTrue(screen().startsWith("Alrik: Im Burghof"));
      assertNotNull(canvas.picture);
      // The autosave starts with the quest as a big-endian short, so byte 1 is its low byte: quest
      // 1 gives 1.
      assertEquals(1,midlet.loadRecord(midlet.autoSaveName)[1]);
      // die letzte Quest bleibt
      press(Canvas.FIRE,Canvas.FIRE,Canvas.FIRE,Canvas.FIRE);
      assertEquals(3,canvas.quest);
   }

   @Test
   public void quitAndStartAgainResumes() throws Exception
   {
      enterName("Alrik");
      // UP wraps the menu selection from entry 0 to the last entry, 6, which quits.
      press(Canvas.FIRE,MENU,Canvas.UP,Canvas.FIRE);
      assertNull(midlet.canvas);
      assertFalse(game.isAlive());
      // The relaunch reuses the in-memory record store, so the autosave from quest 1 is resumed
      // without a name prompt.
      launch(() -> ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true));
      settle(() -> canvas.lines.size()>0);
      assertSame(canvas,current());
      assertEquals(1,canvas.quest);
      assertTrue(screen().startsWith("Alrik: Im Burghof"));
   }

   @Test
   public void newGameFromMenuCancelKeepsGame() throws Exception
   {
      enterName("Alrik");
      press(Canvas.FIRE,MENU,Canvas.FIRE);
      enterName(null);
      assertEquals(1,canvas.quest);
      press(MENU,Canvas.FIRE);
      enterName("Rhulana");
      assertTrue(screen().startsWith("Rhulana: Du stehst"));
   }

   @Test
   public void saveSlotsListNewestFirstAndLoad() throws Exception
   {
      enterName("Alrik");
      // Saves quest 0 into the first slot. The sleep below makes the next slot's timestamp
      // strictly newer.
      press(MENU,Canvas.DOWN,Canvas.FIRE,Canvas.FIRE);
      Thread.sleep(20);
      // Advances to quest 1, saves it into the second slot, then advances to quest 2.
      press(Canvas.FIRE,MENU,Canvas.DOWN,Canvas.FIRE,Canvas.DOWN,Canvas.FIRE,Canvas.FIRE);
      assertEquals(2,canvas.quest);
      // Menü: Laden; Liste zeigt zwei belegte Slots, der neueste (Slot 2, Quest 1) zuerst
      press(MENU,Canvas.DOWN,Canvas.DOWN,Canvas.FIRE);
      assertEquals(GameCanvas.LIST,canvas.mode);
      assertEquals(2,canvas.listCount);
      assertEquals(1,midlet.sortIndex[0]);
      assertTrue(midlet.sortKeys[0]>midlet.sortKeys[1]);
      // DOWN selects the older entry, the quest 0 save. Loading it also rewrites the autosave, as
      // checked below.
      press(Canvas.DOWN,Canvas.FIRE);
      assertEquals(0,canvas.quest);
      assertTrue(screen().startsWith("Alrik: Du stehst"));
      assertEquals(0,midlet.loadRecord(midlet.autoSaveName)[1]);
      press(MENU,Canvas.DOWN,Canvas.DOWN,Canvas.FIRE,Canvas.FIRE);
      assertEquals(1,canvas.quest);
   }

   @Test
   public void deletedSavesAreNotOffered() throws Exception
   {
      enterName("Alrik");
      press(MENU,Canvas.DOWN,Canvas.FIRE,Canvas.FIRE);
      // Two UP presses from entry 0 wrap to entry 5, which clears the saves.
      press(MENU,Canvas.UP,Canvas.UP,Canvas.FIRE);
      assertNull(midlet.loadRecord(midlet.manualSaveName));
      press(MENU,Canvas.DOWN,Canvas.DOWN,Canvas.FIRE);
      // With no occupied slot the load offers no list, and the canvas stays in QUEST mode.
      assertEquals(GameCanvas.QUEST,canvas.mode);
   }

   @Test
   public void sendAndLoadHeroes() throws Exception
   {
      HeroServer server=serve();
      enterName("Alrik");
      // Every saved field gets a non-default value, and some are negative, so the round trip shows
      // each field is sent and restored with its sign.
      canvas.heroByte=5;
      canvas.heroData[1][2]=14;
      canvas.primaryStat=333;
      canvas.secondaryStat=-7;
      canvas.heroData[4][3]=9;
      canvas.heroData[4][45]=-2;
      canvas.heroData[5][0]=4;
      canvas.heroData[5][1]=0;
      byte[][] sent=canvas.heroData;
      transfer(3,"alrik","geheim");
      // After a successful send, the transfer screen keeps strings[102] as its message and a full
      // progress bar.
      assertSame(canvas.strings[102],canvas.message);
      assertEquals(canvas.barMax,canvas.barValue);
      assertEquals(GameCanvas.QUEST,canvas.mode);
      assertTrue(server.heroes.containsKey("alrik"));

      press(MENU,Canvas.FIRE);
      enterName("Rhulana");
      transfer(3,"rhulana","x");
      // Moving to quest 1 first shows that loading a hero resets the quest to 0.
      press(Canvas.FIRE);
      transfer(4,"alrik","geheim");
      assertSame(canvas.strings[103],canvas.message);
      assertEquals(0,canvas.quest);
      assertTrue(screen().startsWith("Alrik: Du stehst"));
      assertEquals(5,canvas.heroByte);
      assertEquals(333,canvas.primaryStat);
      assertEquals(-7,canvas.secondaryStat);
      for(int k:new int[]{1,4,5})assertArrayEquals(sent[k],canvas.heroData[k]);
      // Autosave: Länge 5 des Namens an Byte 10, heroByte an 16
      assertEquals(5,midlet.loadRecord(midlet.autoSaveName)[16]);

      transfer(4,"rhulana","x");
      assertTrue(screen().startsWith("Rhulana: Du stehst"));
      // The second user's hero was sent with start values, so loading it replaces the first hero's
      // heroByte and list entries.
      assertEquals(0,canvas.heroByte);
      assertEquals(-1,canvas.heroData[5][0]);

      serveInPieces(server.heroes.get("alrik"));
      // The same stored hero arrives split across two pieces and still loads fully.
      transfer(4,"alrik","geheim");
      assertTrue(screen().startsWith("Alrik: Du stehst"));
      assertEquals(333,canvas.primaryStat);
   }

   @Test
   public void serverErrorsShowAndGameGoesOn() throws Exception
   {
      HeroServer server=serve();
      enterName("Alrik");
      transfer(3,"alrik","geheim");
      press(Canvas.FIRE);
      // Error code 2 for a wrong password, and code 1 below for an unknown user. After both errors
      // the game stays at quest 1.
      transfer(4,"alrik","falsch");
      assertEquals(midlet.serverErrors[2],alert());
      transfer(4,"niemand","x");
      assertEquals(midlet.serverErrors[1],alert());
      assertEquals(1,canvas.quest);
      assertTrue(screen().startsWith("Alrik: Im Burghof"));
      // Abbrechen sendet nichts
      press(MENU,Canvas.DOWN,Canvas.DOWN,Canvas.DOWN,Canvas.FIRE);
      credentials("bob","x",midlet.cancelCommand);
      // Cancelling the credentials dialog sends nothing, so the server still holds a single hero.
      assertEquals(1,server.heroes.size());
      press(Canvas.FIRE);
      assertEquals(2,canvas.quest);
   }
}
