/*
 * Client that makes 100 plus calls and 50 minus calls in random order. Each call passes the
 * running value to a randomly chosen server and stores what comes back, so a value that starts at
 * 0 must end at 50.
 */
package rendezvous;

import java.util.Random;

import san.core.IApplicationAPI;
import san.ident.Guid;

public class RendezVousClnt {

    private int val = 0;
    private int minus = 50;
    private int plus = 100;
    private int vysledek = plus - minus;
    
    private Random rnd = new Random();

    public RendezVousClnt(IApplicationAPI applicationAPI) {
        int cnt = plus + minus;
        // Entry IDs are fetched only once, here, so a server that registers later is never called.
        Integer[] plusyArr = getCallsID(applicationAPI, "plus");
        Integer[] minusyArr = getCallsID(applicationAPI, "minus");
        
        for (int i=0;i<cnt;i++){
            boolean spustPlus;
            do {
                spustPlus = rnd.nextBoolean();
            } while ( (spustPlus && plus == 0) || ((!spustPlus) && minus == 0));
            if (spustPlus)
                this.plus--;
            else
                this.minus--;
            try {
                Object obj = applicationAPI.callEntryCallByID(getRandomID(spustPlus?plusyArr:minusyArr), new Integer(val));
                val = (Integer)obj;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    private Integer[] getCallsID(IApplicationAPI applicationAPI, String entryName) {
        Guid[] guids = applicationAPI.getServerGuidsByName(entryName);
        Integer[] pole = new Integer[guids.length];
        for (int i=0;i<guids.length;i++) {
            pole[i] = applicationAPI.getEntryCallIdByGuidName(guids[i], entryName);
        }
        return pole;
    }

    private Integer getRandomID(Integer[] pole) {
        // nextInt throws IllegalArgumentException when no server offers the entry, because the
        // array is then empty.
        int p = rnd.nextInt(pole.length);
        return pole[p];
    }

    public boolean isCorrect() {
        return val == vysledek;
    }
}
