/**
 * The state of one multiplayer race, exchanged by ServerSession with the lobby server. Seats are
 * 0 to 3; the ranking arrays are filled from index 1 up, in finishing order.
 */
public final class RoomGame {
    public String[] names = new String[] {"", "", "", ""};
    public int count;
    /** This player's seat. */
    public int localIndex;
    public String playerId = "";
    public String roomId = "";
    /** Progress of each seat, 0 to 100. */
    public int[] scores = new int[4];
    /** Seconds each seat has raced. */
    public int[] times = new int[4];
    public boolean[] done = new boolean[4];
    public int rankedCount;
    public String[] rankedNames = new String[5];
    public int[] rankedIdx = new int[5];
    /** "" is an empty seat. */
    public String[] avatarIds = new String[] {"", "", "", ""};
    public boolean sent;
    public boolean finished;
    /** Bombs thrown since the last report, and their target seats, one digit each. */
    public int bonus;
    public StringBuffer bonusText = new StringBuffer();
    /** Bomb rows already applied. */
    public int frame;
    public int rowTotal;
    public int newCount;
    /** Each new bomb row: the thrower's seat and name, the target seat, the characters it loses. */
    public int[] rowIds = new int[4];
    public String[] rowNames = new String[4];
    public int[] rowTargets = new int[4];
    public int[] rowLosses = new int[4];

    /**
     * Takes the final reply [0, name0, d0, t0, ..., name3, d3, t3]: every seat's progress and
     * time, then ranks the seats that finished by time, fastest first.
     */
    public void applyState(String[] reply) {
        for (int i = 0; i < count; i++) {
            scores[i] = Integer.parseInt(reply[i * 3 + 2]);
            times[i] = Integer.parseInt(reply[i * 3 + 3]);
            done[i] = scores[i] >= 100;
        }
        rankedCount = 0;
        for (int i = 0; i < count; i++) {
            if (!done[i]) {
                continue;
            }
            int at = ++rankedCount;
            while (at > 1 && times[rankedIdx[at - 1]] > times[i]) {
                rankedIdx[at] = rankedIdx[at - 1];
                rankedNames[at] = rankedNames[at - 1];
                at--;
            }
            rankedIdx[at] = i;
            rankedNames[at] = names[i];
        }
        finished = true;
    }
}
