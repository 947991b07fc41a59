import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in für den Heldenserver des Spiels, kein Nachbau: hält Helden im Speicher unter Benutzer und Passwort
 * und beantwortet Senden und Laden so, wie AdventureMidlet sie schreibt und liest. Das Spiel erreicht ihn über
 * die Proxy-Einstellung der JVM (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 * Start: java stubs/HeroServer.java PORT
 */
public class HeroServer
implements HttpHandler
{
   /** Passwort und gesendeter Held je Benutzer */
   final Map<String,String> passwords=new HashMap<>();
   final Map<String,byte[]> heroes=new HashMap<>();
   final HttpServer server;

   public HeroServer(int port) throws IOException
   {
      server=HttpServer.create(new InetSocketAddress("127.0.0.1",port),0);
      server.createContext("/dsaServer",this);
      server.start();
   }

   public static void main(String[] args) throws IOException
   {
      new HeroServer(Integer.parseInt(args[0]));
   }

   /** Liest ein Feld: Längenbyte, dann die Bytes (ISO-8859-1). */
   static String field(DataInputStream input) throws IOException
   {
      byte[] bytes=new byte[input.read()];
      input.readFully(bytes);
      return new String(bytes,StandardCharsets.ISO_8859_1);
   }

   /**
    * Senden (POST): 0, User, Passwort, 2, 7, ein Byte, dann der Held. Laden (GET ?x= hexadezimal): 1, User, Passwort, 2, 7, 1.
    * Antwort: der Fehlercode (Index in serverErrors), beim Laden mit Erfolg gefolgt vom Helden.
    */
   public synchronized void handle(HttpExchange exchange) throws IOException
   {
      byte[] request;
      if(exchange.getRequestMethod().equals("POST"))
      {
         request=exchange.getRequestBody().readAllBytes();
      }
      else
      {
         String hex=exchange.getRequestURI().getRawQuery().substring(2);
         request=new byte[hex.length()/2];
         for(int l=0;l<request.length;l++)
         {
            request[l]=(byte)Integer.parseInt(hex.substring(2*l,2*l+2),16);
         }
      }
      DataInputStream input=new DataInputStream(new ByteArrayInputStream(request));
      int kind=input.read();
      String user=field(input),password=field(input);
      input.skipBytes(3);
      String known=passwords.get(user);

      ByteArrayOutputStream answer=new ByteArrayOutputStream();
      if(known!=null&&!known.equals(password))
      {
         answer.write(2);
      }
      else if(kind==0)
      {
         passwords.put(user,password);
         heroes.put(user,input.readAllBytes());
         answer.write(0);
      }
      else if(known==null)
      {
         answer.write(1);
      }
      else
      {
         answer.write(0);
         answer.write(heroes.get(user));
      }
      exchange.sendResponseHeaders(200,answer.size());
      exchange.getResponseBody().write(answer.toByteArray());
      exchange.close();
   }
}
