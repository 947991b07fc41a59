import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Spielt das MIDlet in MicroEmulators Headless-Modus, mit RMS im Speicher. */
public class AdventureTest
{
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
            if(!before.contains(thread)&&stack.length>1&&stack[stack.length-2].getClassName().equals("GameCanvas"))game=thread;
         }
         return game!=null;
      });
   }

   /** Wartet, bis der Spiel-Thread in waitForCommand() wartet und condition gilt. */
   void settle(BooleanSupplier condition) throws Exception
   {
      for(int l=0;l<1000;l++)
      {
         // erst die Bedingung, dann der Stack: so zählt nur ein Warten danach
         if(condition.getAsBoolean()&&(game==null||!game.isAlive()||waiting(game.getStackTrace())))return;
         Thread.sleep(5);
      }
      fail("Spiel-Thread wartet nicht");
   }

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
         canvas.keyPressed(action<0?-action:canvas.getKeyCode(action));
         settle(() -> canvas.key==0);
      }
   }

   /** Löst ein Command am aktuellen Displayable aus und wartet, bis es verlassen ist. */
   void command(Command command) throws Exception
   {
      settle(() -> true);
      Displayable shown=current();
      MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command,shown);
      settle(() -> current()!=shown);
   }

   /** Gibt im Namensdialog einen Namen ein; null bricht ab. */
   void enterName(String name) throws Exception
   {
      settle(() -> current() instanceof TextBox);
      if(name!=null)((TextBox)current()).setString(name);
      command(name!=null?midlet.okCommand:midlet.cancelCommand);
      settle(() -> current()!=canvas||canvas.mode==GameCanvas.QUEST);
   }

   String screen()
   {
      return GameCanvas.text(canvas.heroData[0],canvas.heroData[0].length)+": "+canvas.lines.elementAt(0);
   }

   @Test
   public void startWithoutSaveAsksForName() throws Exception
   {
      settle(() -> current() instanceof TextBox);
      Displayable box=current();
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
      press(Canvas.UP,Canvas.UP);
      assertEquals(0,canvas.scroll);
      press(Canvas.FIRE);
      assertTrue(screen().startsWith("Alrik: Im Burghof"));
      assertNotNull(canvas.picture);
      assertEquals(1,midlet.loadRecord(midlet.autoSaveName)[1]);
      // die letzte Quest bleibt
      press(Canvas.FIRE,Canvas.FIRE,Canvas.FIRE,Canvas.FIRE);
      assertEquals(3,canvas.quest);
   }

   @Test
   public void quitAndStartAgainResumes() throws Exception
   {
      enterName("Alrik");
      press(Canvas.FIRE,MENU,Canvas.UP,Canvas.FIRE);
      assertNull(midlet.canvas);
      assertFalse(game.isAlive());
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
      press(MENU,Canvas.DOWN,Canvas.FIRE,Canvas.FIRE);
      Thread.sleep(20);
      press(Canvas.FIRE,MENU,Canvas.DOWN,Canvas.FIRE,Canvas.DOWN,Canvas.FIRE,Canvas.FIRE);
      assertEquals(2,canvas.quest);
      // Menü: Laden; Liste zeigt zwei belegte Slots, der neueste (Slot 2, Quest 1) zuerst
      press(MENU,Canvas.DOWN,Canvas.DOWN,Canvas.FIRE);
      assertEquals(GameCanvas.LIST,canvas.mode);
      assertEquals(2,canvas.listCount);
      assertEquals(1,midlet.sortIndex[0]);
      assertTrue(midlet.sortKeys[0]>midlet.sortKeys[1]);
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
      press(MENU,Canvas.UP,Canvas.UP,Canvas.FIRE);
      assertNull(midlet.loadRecord(midlet.manualSaveName));
      press(MENU,Canvas.DOWN,Canvas.DOWN,Canvas.FIRE);
      assertEquals(GameCanvas.QUEST,canvas.mode);
   }
}
