/*
 * Runnable that passes its stored score to HighscoreSender.submitHighscore when run.
 */
package unnamed;

public class SendTask implements Runnable
{

    public int score;

    public SendTask(int newScore)
    {
        score = newScore;
    }

    public void run()
    {
        HighscoreSender.submitHighscore(score);
    }
}
