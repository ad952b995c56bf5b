package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighscoreSender
{

    public static OutputStream outStream = null;
    public static DataOutputStream dataOut = null;
    public static HttpConnection connection = null;
    public static InputStream inStream = null;
    public static int sendState = 0; //0: sending, 2: cancelled by user
    public static Form loginForm = null;
    public static Form helpForm = null;
    public static Form resultForm = null;
    public static Form sendingForm = null;
    public static Form cancelledForm = null;
    public static TextField usernameField = null;
    public static TextField passwordField = null;
    public static String username = null;
    public static String password = null;
    public static CommandListener commandHandler = null;
    public static Displayable previousDisplay;

// <editor-fold defaultstate="collapsed" desc="Show Login Screen">
    public static boolean showLogin(final int score)
    {
        String loginMessageTxt = Game.languageLoader.getString("GAMES_LOGIN_MESSAGE_TXT");
        String loginHelpTxt = Game.languageLoader.getString("GAMES_LOGIN_HLP");
        try
        {
            RecordStore loginTexts = RecordStore.openRecordStore("logintexts", true);
            if (loginTexts.getNumRecords() != 0)
            {
                loginMessageTxt = new String(loginTexts.getRecord(1), "UTF-8");
                loginHelpTxt = loginMessageTxt.substring(loginMessageTxt.indexOf('\f') + 1);
                loginMessageTxt = loginMessageTxt.substring(0, loginMessageTxt.indexOf('\f'));
            }
            loginTexts.closeRecordStore();
        }
        catch (Exception e)
        {
        }

        System.out.println("sending");
        // init command listener
        commandHandler = new CommandListener()
        {

            public int requestId;

            {
                this.requestId = score;
            }

            public void commandAction(Command cmd, Displayable display)
            {
                if (cmd.getLabel().equals(Game.languageLoader.getString("MENU_GAMES_OK_SK")) && loginForm == display)
                {
                    username = usernameField.getString();
                    password = passwordField.getString();
                    Game.display.setCurrent(sendingForm);
                    new Thread(new SendTask(requestId)).start();
                }
                else if (cmd.getLabel().equals(Game.languageLoader.getString("MENU_GAMES_HELP_SK")) && loginForm == display)
                {
                    Game.display.setCurrent(helpForm);
                }
                else if (cmd.getLabel().equals(Game.languageLoader.getString("GAMES_CANCEL_SK")) && loginForm == display)
                {
                    Game.display.setCurrent(previousDisplay);
                }
                else if (cmd.getLabel().equals(Game.languageLoader.getString("MENU_GAMES_OK_SK")) && helpForm == display)
                {
                    Game.display.setCurrent(loginForm);
                }
                else if (cmd.getLabel().equals(Game.languageLoader.getString("GAMES_CANCEL_SK")) && sendingForm == display)
                {
                    new Thread(new Runnable()
                    {

                        public void run()
                        {
                            sendState = 2;
                            try
                            {
                                if (inStream != null)
                                {
                                    inStream.close();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (outStream != null)
                                {
                                    outStream.close();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (connection != null)
                                {
                                    connection.close();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            inStream = null;
                            outStream = null;
                            connection = null;
                        }
                    }).start();
                    Game.display.setCurrent(cancelledForm);
                }
                else if (cmd.getLabel().equals(Game.languageLoader.getString("MENU_GAMES_OK_SK")) && cancelledForm == display)
                {
                    Game.menuController.showHighScores(requestId);
                    Game.display.setCurrent(previousDisplay);
                }
                else if (cmd.getLabel().equals(Game.languageLoader.getString("MENU_GAMES_OK_SK")) && resultForm == display)
                {
                    Game.menuController.showHighScores(requestId);
                    Game.display.setCurrent(previousDisplay);
                }
                else if (cmd.getLabel().equals(Game.languageLoader.getString("PUZZLESLIDER21")) && resultForm == display)
                {
                    Game.menuController.showHighScores(requestId);
                    Game.display.setCurrent(previousDisplay);
                }
                else if (cmd.getLabel().equals(Game.languageLoader.getString("PUZZLESLIDER20")) && resultForm == display)
                {
                    Game.display.setCurrent(loginForm);
                }
            }
        };
        previousDisplay = Game.display.getCurrent();
        loginForm = new Form(Game.languageLoader.getString("GAMES_LOGIN_TXT"));
        loginForm.append(new StringItem(null, loginMessageTxt));
        loginForm.append(usernameField = new TextField(Game.languageLoader.getString("GAMES_USERNAME_TXT"), null, 40, TextField.ANY));
        loginForm.append(passwordField = new TextField(Game.languageLoader.getString("GAMES_PASSWORD_TXT"), null, 40, TextField.PASSWORD));
        loginForm.setCommandListener(commandHandler);
        loginForm.addCommand(new Command(Game.languageLoader.getString("MENU_GAMES_OK_SK"), Command.OK, 1));
        loginForm.addCommand(new Command(Game.languageLoader.getString("MENU_GAMES_HELP_SK"), Command.ITEM, 1));
        loginForm.addCommand(new Command(Game.languageLoader.getString("GAMES_CANCEL_SK"), Command.ITEM, 1));

        sendingForm = new Form(Game.languageLoader.getString("GAMES_SEND_HIGHSCORES_TXT"));
        sendingForm.append(new StringItem(null, Game.languageLoader.getString("GAMES_SENDING_HIGHSCORES_FUNDOWNLOAD_TXT")));
        sendingForm.setCommandListener(commandHandler);
        sendingForm.addCommand(new Command(Game.languageLoader.getString("GAMES_CANCEL_SK"), Command.ITEM, 1));

        cancelledForm = new Form(Game.languageLoader.getString("GAMES_SEND_CANCELLED_TXT"));
        cancelledForm.append(new StringItem(null, Game.languageLoader.getString("GAMES_SEND_CANCELLED_DETAILS_TXT")));
        cancelledForm.setCommandListener(commandHandler);
        cancelledForm.addCommand(new Command(Game.languageLoader.getString("MENU_GAMES_OK_SK"), Command.ITEM, 1));

        helpForm = new Form(Game.languageLoader.getString("MENU_GAMES_HELP_SK"));
        helpForm.append(new StringItem(null, loginHelpTxt));
        helpForm.setCommandListener(commandHandler);
        helpForm.addCommand(new Command(Game.languageLoader.getString("MENU_GAMES_OK_SK"), Command.OK, 1));

        Game.display.setCurrent(loginForm);

        return true;
    }

// </editor-fold>

    /**
     * Sends the high scores to the server and shows the result form.
     *
     * @param score value passed to the high score table to select the rows to send
     * @return always 1
     */
    public static int submitHighscore(int score)
    {

        sendState = 0;
        try
        {
            String[][] highscores = Game.scoreStore.getHighScores(score);
            String version = "v=11";
            String serial = "srl=" + '\u0000';
            RecordStore serialStore = RecordStore.openRecordStore("serial", true);

            if (serialStore.getNumRecords() != 0)
            {
                serial = "srl=" + new String(serialStore.enumerateRecords(null, null, true).nextRecord());
            }
            serialStore.closeRecordStore();

            String model = "m=" + "K700i";

            String platform = System.getProperty("microedition.platform");
            int slashPos = platform.indexOf("/");
            try
            {
                model = "m=" + platform.substring(12, slashPos);
            }
            catch (Exception e)
            {
            }
            String gn = "gn=" + Game.midlet.getAppProperty("MIDlet-Name");
            String gv = "gv=" + "2.2";
            username = "usr=" + username;
            password = "pwd=" + password;
            String lang = "lang=" + Game.languageLoader.getLanguageCode();

            String scoresData = "";
            int i;
            for (i = 0; i < highscores.length && !highscores[i][2].equals("-"); i++)
            {
                scoresData += "n" + i + "=" + highscores[i][1] + '\f';
                scoresData += "d" + i + "=" + "-99" + '\f';
                scoresData += "l" + i + "=" + highscores[i][3] + '\f';
                scoresData += "s" + i + "=" + highscores[i][2] + '\f';
            }
            String numberOfScores = "ng=" + i;

            String headerData = version + '\f' + serial + '\f' + model + '\f' + gn + '\f' + gv + '\f' + numberOfScores + '\f' + username + '\f' + password + '\f' + lang + '\f';

            String messageData = headerData + scoresData;

            // checksum: each digit of the character sum is preceded by its mapped digit;
            // the key is the zero-padded digit sum of that string followed by the string itself
            int[] cryptLimits = {0x08, 0x09, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07};
            String st = "";
            char[] cArray = messageData.toCharArray();
            int dCount = 0;
            for (int c = 0; c < cArray.length; c++)
            {
                dCount += cArray[c];
            }
            String sumDigits = "" + dCount;
            for (int c = 0; c < sumDigits.length(); c++)
            {
                st += cryptLimits[Integer.parseInt(sumDigits.substring(c, c + 1))] + sumDigits.substring(c, c + 1);
            }
            char[] domain = st.toCharArray();
            int sCount = 0;

            for (int c = 0; c < domain.length; c++)
            {
                sCount += Integer.parseInt(domain[c] + "");
            }
            String keyStr = "" + sCount;
            if (keyStr.length() == 2) keyStr = "0" + keyStr;

            String dataChecksum = "key=" + keyStr + st + '\f';
            String sendString = messageData + dataChecksum;

            connection = (HttpConnection) Connector.open("http://scores.example/highscore/index.jsp");
            connection.setRequestMethod(HttpConnection.POST);
            String ua = System.getProperty("microedition.platform");
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("User-Agent", ua);
            connection.setRequestProperty("Content-Language", lang);
            OutputStream outputStream = null;
            outStream = outputStream = connection.openOutputStream();
            dataOut = new DataOutputStream(outputStream);
            dataOut.writeUTF(sendString);

            try
            {
                dataOut.close();
                outputStream.close();
            }
            catch (Exception e)
            {
            }

            int response = connection.getResponseCode();
            inStream = connection.openInputStream();
            int responseLength = (int) connection.getLength();
            int readLength = 0;
            int read = 0;
            int posNr = -1;
            // Without a length in the reply, it is read up to the end of the stream.
            ByteArrayOutputStream unsized = new ByteArrayOutputStream();
            while (responseLength < 0 && (read = inStream.read()) != -1)
            {
                unsized.write(read);
            }
            byte[] data = responseLength < 0 ? unsized.toByteArray() : new byte[responseLength];

            while (readLength != responseLength && read != -1)
            {
                read = inStream.read(data, readLength, responseLength - readLength);
                readLength += read;
            }

            String dataString = new String(data, "UTF-8");
            if (response == HttpConnection.HTTP_OK)
            {
                int posIndex = dataString.indexOf("pos=") + 4;
                posNr = Integer.parseInt(dataString.substring(posIndex, dataString.indexOf('\f', posIndex)));
                int serialIndex = dataString.indexOf("srl=") + 4;
                String s = dataString.substring(serialIndex, dataString.indexOf('\f', serialIndex));
                try
                {
                    byte[] serialData = s.getBytes();
                    RecordStore serialStore2 = RecordStore.openRecordStore("serial", true);

                    if (serialStore2.getNumRecords() == 0 && serialData != null)
                    {
                        serialStore2.addRecord(serialData, 0, serialData.length);
                    }
                    serialStore2.closeRecordStore();
                }
                catch (Exception e)
                {
                }
                Game.scoreStore.setSendEnabled(false);
            }

            int infLoginIndex = dataString.indexOf("infLogin=") + 9;
            String loginMessage = dataString.substring(infLoginIndex, dataString.indexOf('\f', infLoginIndex));
            int infHelpIndex = dataString.indexOf("infHelp=") + 8;

            String helpMessage = dataString.substring(infHelpIndex, dataString.indexOf('\f', infHelpIndex));
            try
            {
                String txts = loginMessage + '\f' + helpMessage;
                byte[] textData = txts.getBytes("UTF-8");
                RecordStore loginTexts = RecordStore.openRecordStore("logintexts", true);
                if (loginTexts.getNumRecords() == 0)
                {
                    loginTexts.addRecord(textData, 0, textData.length);
                }
                else
                {
                    loginTexts.setRecord(1, textData, 0, textData.length);
                }
                loginTexts.closeRecordStore();
            }
            catch (Exception e)
            {
            }

            if (response == HttpConnection.HTTP_OK)
            {
                resultForm = new Form(Game.languageLoader.getString("GAMES_SEND_SUCCESSFUL_TXT"));
                resultForm.append(new StringItem(null, Game.languageLoader.getString("GAMES_SEND_SUCCESSFUL_TXT")));
                resultForm.setCommandListener(commandHandler);
                resultForm.addCommand(new Command(Game.languageLoader.getString("MENU_GAMES_OK_SK"), Command.OK, 1));
                resultForm.append(new StringItem(null, Game.languageLoader.getString("GAMES_HIGHSCORE_RESPONSE1_TXT") + " " + posNr));
            }
            else if (response == HttpConnection.HTTP_UNAUTHORIZED)
            {
                resultForm = new Form(Game.languageLoader.getString("GAMES_AUTHENTICATION_ERROR_TXT"));
                resultForm.append(new StringItem(null, Game.languageLoader.getString("GAMES_LOGIN_ERROR_TXT")));
                resultForm.setCommandListener(commandHandler);
                resultForm.addCommand(new Command(Game.languageLoader.getString("PUZZLESLIDER20"), Command.ITEM, 1));
                resultForm.addCommand(new Command(Game.languageLoader.getString("PUZZLESLIDER21"), Command.ITEM, 1));
            }
            else // Send failed
            {
                resultForm = new Form(Game.languageLoader.getString("GAMES_SEND_FAILED_HDR_TXT"));
                resultForm.append(new StringItem(null, Game.languageLoader.getString("GAMES_SEND_FAILED_TXT")));
                resultForm.setCommandListener(commandHandler);
                resultForm.addCommand(new Command(Game.languageLoader.getString("MENU_GAMES_OK_SK"), Command.OK, 1));
            }
            Game.display.setCurrent(resultForm);
        }
        catch (Exception e)
        {
            if (sendState != 2)
            {
                resultForm = new Form(Game.languageLoader.getString("GAMES_SEND_FAILED_HDR_TXT"));
                resultForm.append(new StringItem(null, Game.languageLoader.getString("GAMES_SEND_FAILED_TXT")));
                resultForm.setCommandListener(commandHandler);
                resultForm.addCommand(new Command(Game.languageLoader.getString("MENU_GAMES_OK_SK"), Command.OK, 1));
                Game.display.setCurrent(resultForm);
            }
            e.printStackTrace();
            return 1;
        }
        finally
        {
            try
            {
                if (inStream != null)
                {
                    inStream.close();
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                if (outStream != null)
                {
                    outStream.close();
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
            }
            outStream = null;
            connection = null;
        }
        return 1;
    }
}
