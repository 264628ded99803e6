/*
 * Logs in to a remote server and then runs a shell against it. main sends a getPublicKey command
 * in a RemoteCommand capsule, then polls the volatile field received until receiveData stores the
 * reply. It reads the key from that reply, encrypts the username and password with it, and sends a
 * login command the same way. If the reply argument equals "OK", it starts a Shell whose server
 * control is RemoteServerControl. Init must run before any send, and received must be cleared
 * before each send whose reply is awaited.
 */
package remoteShell;

import java.io.PrintWriter;
import java.security.PublicKey;
import java.util.Collection;

import san.application.IApplication;
import san.core.IApplicationAPI;
import san.core.IServerControl;
import san.data.ReceiveDataListener;
import san.data.TransmitData;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.ident.NetIdentifier;
import san.networkInterfaces.NetInterfaces;
import san.routing.IRoutingTableControl;
import san.routing.Router;
import san.routing.RoutingTable;
import san.security.Crypto.KeyReader;

/**
 * Application which logs in to a remote server and runs a shell controlling it.
 *
 * Arguments: destination address, destination net, username, password.
 *
 */
public class RemoteShell implements IApplication, ReceiveDataListener {
      /**
       * Set by Init; sendCommand passes it to Util.sendCapsule and Init takes stdout from it.
       */
      IApplicationAPI applicationAPI;

      PrintWriter out;

      private void Init(IApplicationAPI applicationAPI)
      {
          this.applicationAPI = applicationAPI;
          out = applicationAPI.getStdOut();
      }

      /**
       * Last received data
       */
      private volatile TransmitData received=null;

      /**
       * Uses the stored applicationAPI, so it needs Init to have run first.
       */
      private void sendCommand(NetIdentifier netIdent,RemoteCommand cmd) throws Exception
      {
         Util.sendCapsule(applicationAPI,netIdent,cmd);
      }

      /**
       * Parse command from received TransmitData to RemoteCommand
       * @param cmd parsed command
       * @throws Exception
       */
      private void readCommand(RemoteCommand cmd) throws Exception
      {
         // Parses whatever is currently held in received into cmd, overwriting its fields; main
         // only calls this once the polling loop has seen a non-null value.
         Util.readCapsuleData(received, cmd);
      }


  /**
   * Simple class which implement IServerControl through the sending RemoteCommand to remote server.
   */
    class RemoteServerControl implements IServerControl
  {
        /**
         * Identifier taken from the command that accepted the login; shutDownServer sends its
         * command to it.
         */
        NetIdentifier netIdent;

        public RemoteServerControl(NetIdentifier netIdent)
        {
            this.netIdent=netIdent;
        }

        @Override
        public String storeApplication(String localPath)
        {
            return null;
        }

        public Guid runApplication(String name, String[] arg)
        {
            return null;
        }

        public Guid runApplication(CodePkgIdent ident, String[] arg)
        {
            return null;
        }

        @Override
        public Guid runApplication(String name,String []arg,Guid parrentAppl)
        {
          return null;
        }

        public Guid runApplication(CodePkgIdent ident, String[] arg,Guid parrentAppl)
        {
           return null;
        }

        public void waitForApplication(Guid appId, Collection<Guid> newApp)
        {
         }

        @Override
        public void createConsole(Guid appId) {
            
        }


        @Override
        public NetInterfaces getNetInterfaces()
        {
           throw new UnsupportedOperationException("Not supported yet.");
        }

        public Router getRouter()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public IRoutingTableControl getRoutingModification()
        {
           return null;
        }

        @Override
        public void shutDownServer()
        {
            try
            {
              // Sends "exit" and parses received into cmd; any exception is caught and dropped, so
              // shutDownServer always returns normally.
              RemoteCommand cmd=new RemoteCommand("exit");
              RemoteShell.this.sendCommand(netIdent, cmd);
              RemoteShell.this.readCommand(cmd);
            }
            catch(Exception ex)
            {

            }
        }

        @Override
        public Guid getInitGuid()
        {
            return null;
        }

        @Override
        public RoutingTable getRoutingTable()
        {
            return null;
        }
    }

    /**
     * args[0] and args[1] give the destination address and net, args[2] and args[3] the username
     * and password. With fewer than four arguments, the array access throws inside the try, and
     * only the exception message is printed to out.
     */
    public void main(String[] args, IApplicationAPI applicationAPI, Guid appId)
    {
        /* Arguments: destination address, destination net, username, password.
         *
         * Username and password are sent encrypted by the server public key,
         * therefore the server public key is requested first.
         */

       Init(applicationAPI);

       // Registered before anything is sent, so replies reach receiveData.
       applicationAPI.addOnSendDataListener(appId);
       try {

       String login=args[2];
       String pass=args[3];
       
       // Getting public key from server
       RemoteCommand cmd=new RemoteCommand("getPublicKey");
       cmd.setDestinationAddress(args[0]);
       cmd.setDestinationNet(args[1]);
       // The source address and net are fixed values, not taken from args.
       cmd.setSourceAddress("0001");
       cmd.setSourceNet("0001");
       sendCommand(cmd.getDestinationIdentifier(), cmd);
       System.out.println("Poslana kapsule s zadosti o verejny klic");
       while(received==null) Thread.sleep(1);
       // received is non-null here; after parsing, the reply's argument holds the key as text.
       readCommand(cmd);
       System.out.println(cmd.getArgument());

       KeyReader keyReader = new KeyReader();
       // The key bytes are the argument string encoded in the platform default charset.
       PublicKey publicKey = keyReader.getPublicKey(cmd.getArgument().getBytes());
       System.out.println(publicKey.toString());

       // If we have PublicKey, login and pass can be encrypted.
       login=applicationAPI.getEncryptedString(login,publicKey);
       pass=applicationAPI.getEncryptedString(pass,publicKey);
       System.out.println(pass);
       
       // The same cmd object is reused, and only the command and both arguments are replaced
       // before the login is sent.
       cmd.setCommand("login");
       cmd.setArgument(login);
       cmd.setArgument2(pass);
       System.out.println(pass);
       // Wait for the login reply instead of reusing the public key reply
       received=null;
       // received was cleared just above, so the wait below only ends on a newer reply.
       sendCommand(cmd.getDestinationIdentifier(), cmd);
       while(received==null) Thread.sleep(1);
       
       readCommand(cmd);
       System.out.println(cmd.getArgument());
       // Any argument other than exactly "OK" ends main with no shell.
       if(cmd.getArgument().equals("OK"))
       {
              RemoteServerControl remoteServer=new RemoteServerControl(cmd.getDestinationIdentifier());
              Shell shell =new Shell();
              shell.setServerControlAPI(remoteServer);
              // The shell runs inside this call, so main returns only after shell.main returns.
              shell.main(null,applicationAPI,appId);
       }
       }
       catch(Exception ex)
       {
           out.println(ex.getMessage());
       }
    }

    /**
     * The data is stored first, so main's polling loop sees it even if parsing below throws; parse
     * errors are ignored.
     */
    public void receiveData(Guid appId, TransmitData data,IApplicationAPI applicationAPI)
    {
        received=data;
         System.out.println("prijmuto!");
        RemoteCommand cmd=new RemoteCommand("");
        System.out.println("haaaaaaaaaaaa!");
        try
        {
            Util.readCapsuleData(data, cmd);
            if(!cmd.isPathToSource())
            {

            }
        }
        catch(Exception ex)
        {

        }
    }

}
