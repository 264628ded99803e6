package gallario;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Random;

import org.apache.log4j.Logger;

import san.application.IApplication;
import san.core.IApplicationAPI;
import san.ident.Guid;

/**
 * Repeatedly runs one of two applications with a randomly chosen argument.
 */
public class GallaRio implements IApplication {

    /**
     * Log of this class.
     */
    private final static transient Logger log = Logger.getLogger(GallaRio.class);

    /**
     * Runs the applications in random order.
     *   @param args parameters of command.
     *   @param applicationAPI API for application.
     *   @param guid unique Guid of this application.
     */
    public void main (String[] args, IApplicationAPI applicationAPI, Guid guid) {
	PrintWriter out = applicationAPI.getStdOut();
	try {
		// args[0] - pocet opakovani
		// args[1] - prvni aplikace
		// args[2] - druha aplikace
		// args[3] - zakladni pauza
		// args[4...] - argumenty pro spoustene aplikace

		int i=0;
		int repeat=Integer.parseInt(args[0]);
		String app1=args[1];
		String app2=args[2];
		String app;
		int pause=Integer.parseInt(args[3]);

		Random r = new Random( new Date().getTime() );
		// sleep for every start differenting
		int x = r.nextInt(100);
		Thread.sleep(1000+x*10);

		for(i=0;i<repeat;i++)
		{
			// vyber nahodny prvek mezi 5. a n prvkem v poli
			x=r.nextInt(args.length-4);
			x+=4;
			// prvni nebo druha aplikace?
			app = (x%2==0)?app2:app1;

			// spusteni
			if(log.isDebugEnabled()) log.debug("RUN " + app + " " + args[x] + " 1");
			applicationAPI.runApplication(app, new String[] {args[x], "1"});
			// cekani X-nasobek pauzy
			Thread.sleep((x%2+1)*pause);
		}
	} catch(Exception e) {
		out.println(e);
	}
    }
}
