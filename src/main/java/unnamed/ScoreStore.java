/*
 * Keeps a top-five high score table in the MIDP record store, along with a separate stored flag
 * saying a new score is ready to send. Each entry is one comma-separated record between score tags
 * that holds name, score and level. Each value is followed by a random number and a hash. getField
 * and its wrappers parse these records for saveScore, qualifies and getHighScores. setScore must
 * run before saveScore, since saveScore writes the score and level fields. The constructor loads
 * the stored flag.
 */
package unnamed;

import java.util.Random;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ScoreStore
{

	public String storeName = "fightersHighScore";
	public boolean sendEnabled;
	public boolean hasScores;
	public String openTag;
	public String closeTag;
	public int score, level, count;

	public ScoreStore()
	{
		openTag = new String("<score>");
		closeTag = new String("</score>");

		isSendEnabled();
	}

	public void setScore(int s, int l)
	{
		score = s;
		level = l;
	}

	public void saveScore(String name, int lvl)
	{
		sendEnabled = true;
			boolean added = false;
			String s;
			try{

				int highest_score = 0;
				int size = 0;
				int lowest_score = -1;
				int lowest_level = -1;
				int low_id = -1;

				// Each stored value is followed by a random salt and a hash of salt and value.
				Random random = new Random(System.currentTimeMillis());
				int rand1 = random.nextInt();
				// The int is joined to the text before hashing: rand1 -7 with name "AB" hashes
				// "-7AB".
				int hash1 = ((rand1 + name).hashCode() >> 1) + 13;

				int rand2 = random.nextInt();
				int hash2 = ((rand2 + String.valueOf(score)).hashCode() >> 1) + 13;

				int rand3 = random.nextInt();
				int hash3 = ((rand3 + String.valueOf(level)).hashCode() >> 1) + 13;

				// Splitting the text after the open tag on commas gives field 0 empty, field 1
				// name, field 4 score and field 7 level. getName, getScore and getLevel depend on
				// these positions.
				s =  new String(	openTag + "," + 
									name + "," + rand1 + ","+ hash1 + ","+ 
									score + "," + rand2 + "," + hash2 + "," +
									level + "," + rand3 + "," + hash3 +
									closeTag);
				
				RecordStore rs = RecordStore.openRecordStore(storeName, true);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);

				while(re.hasNextElement())
				{
					// A record longer than 255 bytes makes getRecord throw, ending the call in the
					// catch. Trailing zero bytes join str, but getField stops at the close tag.
					byte [] record = new byte[255];
					int id = re.nextRecordId();
					rs.getRecord(id, record, 0);
					String str = new String(record);
					// Only records starting with the open tag count toward the five.
					if(str.indexOf(openTag) == 0)
					{
						size++;
						int s_score = getScore(str);
						int s_level = Integer.parseInt(getLevel(str));

						// Tracks the weakest entry: lowest score, with ties going to the lower
						// level, and -1 meaning none seen yet. Entries 40/L3 and 40/L1 leave 40/L1
						// in low_id.
						if(s_score < lowest_score || (s_score == lowest_score && lowest_level > s_level) || lowest_score == -1)
						{
							lowest_score = s_score;
							lowest_level = s_level;
							low_id = id;
						}
						if(s_score > highest_score || (s_score == highest_score && level > s_level))
						{
							highest_score = s_score;
						}
					}
				}

				// Under five entries, the new one is always appended.
				if(size < 5)
				{
					added = true;
					rs.addRecord(s.getBytes(), 0, s.getBytes().length);
				}
				else
				{
					// With five entries, the new score replaces the weakest only if it scores
					// higher, or ties it with a higher level.
					if(score > lowest_score || (score == lowest_score && level > lowest_level) )
					{
						added = true;
						rs.deleteRecord(low_id);
						rs.addRecord(s.getBytes(), 0, s.getBytes().length);
					}
				}
				rs.closeRecordStore();
				if(added) setSendEnabled(true);
			}catch(Exception e){
				e.printStackTrace();
			}
	}

	/**
	 * Stores b as one byte in the sendenabled store, overwriting record id 1 after the first add.
	 * The field is set first, so it changes even if storing fails.
	 */
	public void setSendEnabled(boolean b)
	{
		try{
			sendEnabled = b;
			RecordStore rs = RecordStore.openRecordStore("sendenabled", true);
			byte [] tmp = new byte[1];
			if(b) tmp[0] = 1;
			else tmp[0] = 0;
			if(rs.getNumRecords() == 0) rs.addRecord(tmp, 0, tmp.length);
			else rs.setRecord(1, tmp, 0, tmp.length);
			rs.closeRecordStore();


		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads that byte back and syncs sendEnabled. An empty store or any failure reads as false.
	 */
	public boolean isSendEnabled()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("sendenabled", true);
			if(rs.getNumRecords() == 0) 
			{
				rs.closeRecordStore();
				sendEnabled = false;
				return false;
			}

			byte [] tmp = rs.getRecord(1);
			rs.closeRecordStore();
			if(tmp[0] == 1)
			{
				sendEnabled = true;
				return true;
			}
			else
			{
				sendEnabled = false;
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		sendEnabled = false;
		return false;		
	}

	/**
	 * Returns true as soon as a tagged entry scores below score, or ties it while the field level,
	 * not the parameter, is above the entry's level. Otherwise it returns true only under five
	 * records. count is raised before the tag check, so untagged records count too.
	 */
	public boolean qualifies(int score, int level)
	{
		int count = 0;
		try{
		RecordStore rs = RecordStore.openRecordStore(storeName, true);
		RecordEnumeration re = rs.enumerateRecords(null, null, false);

		while(re.hasNextElement())
		{
			byte [] record = new byte[255];
			int id = re.nextRecordId();
			rs.getRecord(id, record, 0);
			String str = new String(record);
			count++;
			if(str.indexOf(openTag) != 0) continue;
			int s_score = getScore(str);

			if(s_score < score || (s_score == score && this.level > Integer.parseInt(getLevel(str))))
			{
				rs.closeRecordStore();
				return true;
			}
		}

			rs.closeRecordStore();
		}catch(Exception e){
			e.printStackTrace();
		}

		if(count < 5) return true;
		return false;
	}


	/**
	 * Deletes every score record. The sendenabled store is left untouched.
	 */
	public void clearScores()
	{
		try{
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while(re.hasNextElement())
			{
				rs.deleteRecord(re.nextRecordId());
			}
			rs.closeRecordStore();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns five rows of rank, name, score and level, best first, with "-" in unused slots. A
	 * first pass gathers entries into tmp and scores, and a selection sort then orders them into
	 * ret.
	 */
	public String [][] getHighScores(int lvl)
	{
		String [][] tmp = new String[5][3];
		String [][] ret = new String[5][4];
		int [] scores = new int[5];
		int count = 0;
		try
		{

			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			int lowest_level = -1, lowest_score = -1;

			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			while(re.hasNextElement())
			{
				byte [] record = new byte[255];
				int id = re.nextRecordId();
				rs.getRecord(id, record, 0);
				String str = new String(record);
				if(str.indexOf(openTag) != 0) continue;

				++count;
				int s_score = getScore(str);
				int s_level = Integer.parseInt(getLevel(str));

				// An entry is taken when it beats the running lowest_score, with ties going to the
				// lower level, or when nothing is held yet. It overwrites each slot whose score
				// equals lowest_score, or slot 0 while that is empty. Other empty slots get "-".
				if(s_score > lowest_score || (s_score == lowest_score && lowest_level > s_level) || lowest_score == -1)
				{
					for(int i = 0; i < 5; ++i)
					{
						if(scores[i] == lowest_score || (scores[i] == 0 && i == 0))
						{
							scores[i] = s_score;

							tmp[i][0] = getName(str);
							tmp[i][1] = "" + s_score;
							tmp[i][2] = getLevel(str);

							lowest_score = s_score;
							lowest_level = s_level;

						}
						else if(scores[i] == 0)
						{
							tmp[i][0] = "-";
							tmp[i][1] = "-";
							tmp[i][2] = "-";
						}
					}
					// Re-finds the weakest slot so the next entry overwrites it. An empty slot
					// counts as score 0 and level 0.
					for(int i = 0; i < 5; ++i)
					{
						if(lowest_score > scores[i] || (tmp[i][2] != "-" && lowest_score == scores[i] && lowest_level > Integer.parseInt(tmp[i][2])))
						{
							lowest_score = scores[i];
							if(tmp[i][2] != "-") 
							{
								lowest_level = Integer.parseInt(tmp[i][2]);
							}
							else
							{
								lowest_level = 0;
							}
						}
					}
				}

			}
			hasScores = true;

			sendEnabled = true;
			// With no tagged records, every row shows "-" and both flags are cleared.
			if(count == 0)
			{
				for(int i = 0; i < 5; ++i)
				{
					tmp[i][0] = "-";
					tmp[i][1] = "-";
					tmp[i][2] = "-";

					hasScores = false;
					sendEnabled = false;
				}
			}

			int highest_level = -1;
			int highest_score = -1;
			int pos = -1;
			// Each round picks the highest remaining score, with ties going to the higher level,
			// and copies it with rank text such as "1 ". It then sets that score to -1 so later
			// rounds skip it. For example, scores {30, 80, 0, 0, 0} give slot order 1, 0, 2, 3, 4.
			for(int i = 0; i < 5; ++i)
			{
				for(int l = 0; l < 5; ++l)
				{

					if(scores[l] > highest_score || (tmp[l][2] != "-" && scores[l] == highest_score && highest_level < Integer.parseInt(tmp[l][2])))
					{
						highest_score = scores[l];
						if(tmp[l][2] != "-")
						{
							highest_level = Integer.parseInt(tmp[l][2]);
						}
						else
						{
							highest_level = 0;
						}
							pos = l;
					}
				}

				ret[i][0] = (i+1) + " ";
				ret[i][1] = tmp[pos][0];
				ret[i][2] = tmp[pos][1];
				ret[i][3] = tmp[pos][2];

				scores[pos] = -1;
				highest_score = -1;
				highest_level = -1;
			}
			rs.closeRecordStore();
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	public String getField(String string, int field)
	{
		// For field 4 of "<score>,Ann,5,9,120,...", the loop drops ",", "Ann,", "5," and "9,",
		// leaving "120". The last field has no following comma, so substring throws and the
		// remainder is returned.
		String ret = string.substring(openTag.length(), string.indexOf(closeTag));

		for(int i = 0; i < field; i++)
		{
			ret = ret.substring(ret.indexOf(",") + 1);
		}

		try{
			return ret.substring(0, ret.indexOf(","));
		}catch(Exception e){
		}
		return ret;
	}

	public String getName(String string)
	{
		return getField(string, 1);
	}

	public int getScore(String string)
	{
		String tmp = getField(string, 4);
		// A "-" placeholder parses as 0.
		if(0 == tmp.compareTo("-")) tmp = "0";
		return Integer.parseInt(tmp);
	}

	public String getLevel(String string)
	{
		return getField(string, 7);
	}

};
