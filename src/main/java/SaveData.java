/*
 * Keeps the game's persistent state in named record stores through Storage: stage and stage level,
 * an owner and a level for each board cell, elf counters, saved tokens and a five-entry high-score
 * table. The constructor loads the stage, high score and land stores, and each of these loaders
 * creates its store with default records on first run, so later saves overwrite records by fixed
 * id. Record ids count from 1 in append order. Multi-field records are packed with
 * DataOutputStream and read back with DataInputStream in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveData {      // Represents all the variables that must persist between game restarts

                                   // constants

	public static final byte[] largeGlyphWidths =
	{7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 6, 6, 6, 6, 5, 6, 6, 3, 4, 6, 3, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 3, 3, 7, 7, 7, 7, 7, 7, 7, 4, 4, 7, 3, 3, 7, 8, 7, 7, 4};

    public static final byte[] menuGlyphWidths = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
                                               6, 6, 6, 5, 5, 5, 5, 5, 4, 5, 5, 2, 3, 5, 2, 6, 5, 5, 5, 5, 5, 5, 4,
                                               5, 5, 6, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3, 2, 2, 6, 6, 6, 6,
                                               6, 6, 6, 3,
                                               3, 6, 2, 2, 6, 7, 6, 6, 3};

    public static final byte[] smallGlyphWidths = {8,7,6,7,6,6,7,7,5,6,
                                                7,6,11,7,6,7,6,7,6,7,
                                                7,7,8,6,7,7,7,7,6,6,
                                                6,6,6,7,4,4,7,4,8,8,
                                                6,6,6,6,5,6,7,7,8,6,
                                                7,7,4,6,6,7,7,6,6,6,
                                                6,6,4};

    /**
     * The large and menu sets both end in two spaces; in a BitmapFont the first of them wins the
     * lookup for a space.
     */
    public static final char[] largeCharset =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:$*#@^/-()?`!&%+=  " .toCharArray();
    public static final char[] menuCharset =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:$*#@^/-()?`!&%+=  " .toCharArray();
    public static final char[] smallCharset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890 " .toCharArray();


	// general members for use with the saved game store

	private byte highScoreCount = 5;
	/**
	 * Kept in descending order, parallel to highScoreNames; the last entry is the bar that
	 * qualifiesForHighScore compares against.
	 */
	private short[] highScores = {0, 0, 0, 0, 0};
    private String[] highScoreNames = {"---", "---", "---", "---", "---"};
    public byte[] landOwners;	     // -1 means nobody owns the land
    public byte[] landLevels;
    private byte stage = 0;
    public byte stageLevel = 1;

    /**
     * Static, so it is shared by every SaveData instance; setScore writes it and addHighScore
     * reads it.
     */
    private static int score;
    

    /**
     * Elfs and characters are not read here; they load on demand through loadElfs and
     * loadCharacters.
     */
    public SaveData(){                    // load all values from the saved game

    	loadStage();
    	loadHighScores();
    	loadLandOwners();
    	loadLandLevels();
    }


    // start saved land owners
    public final void loadLandOwners() {
    	
       	// On first run the store is created and one record holding -1 for each board cell is
       	// appended. That makes record 1 the owner table that saveLandOwners overwrites.
       	if(!Storage.storeExists("LandOwner")){ 					// game is starting fresh
       	
      		Storage.ensureStore("LandOwner");
      		
	    	landOwners = new byte[Board.totalCells];						// all owners nobody owns the land so -1 reprsent this 
	    	for(int i=0; i<landOwners.length; i++)
	    	{
	       		landOwners[i] = -1;
	    	} 
		   		
		    Storage.appendRecord("LandOwner", landOwners);
        }else     
        	landOwners = Storage.readRecord("LandOwner", 1); 	// read if the store exsit	
    }
    
    public final void saveLandOwners(byte[] landOwners)
    {
    	 // Overwrites record 1 whole, so the stored record takes the new array's length.
    	 Storage.writeRecord("LandOwner", 1, landOwners);
    }
    // end saved land owners
    
    //--------------------------------------------

    // start saved land levels
    public final void loadLandLevels() {
    	
       	// Same scheme as the land owners, with every cell starting at level 1.
       	if(!Storage.storeExists("LandLv")){ 					// game is starting fresh
       	
      		Storage.ensureStore("LandLv");
      		
	    	landLevels = new byte[Board.totalCells];						// create an array to represent them, find out the total number of cells
	    	
	       	for(int i=0; i<landLevels.length; i++)
	       	{
	       		landLevels[i] = 1;
	       	} 
	   		
		    Storage.appendRecord("LandLv", landLevels);
        }else     
        	landLevels = Storage.readRecord("LandLv", 1); 	// read if the store exsit	
    }
    
    public final void saveLandLevels(byte[] landLevels)
    {
    	 Storage.writeRecord("LandLv", 1, landLevels);
    }
    // end saved land levels

    //--------------------------------------------
    
    // start saved stage store
    private void loadStage() 
    {
        // Record 1 holds the stage and record 2 the stage level, one byte each. A failed read
        // yields {-1} from Storage, so that value becomes -1.
        if(Storage.storeExists("Stage")) 
        {
        	stage = Storage.readRecord("Stage", 1)[0];
        	
        	stageLevel = Storage.readRecord("Stage", 2)[0];
        }
	    else { 											// player has never played before
	      
	      Storage.ensureStore("Stage");

	      // Append order fixes the ids that saveStage (1) and saveStageLevel (2) write to.
	      Storage.appendRecord("Stage", new byte[] {stage});
	
	      Storage.appendRecord("Stage", new byte[] {stageLevel});
	    }
    }
    /**
     * Changes made through setStage stay in memory until this is called.
     */
    public final void saveStage() {         
        Storage.writeRecord("Stage", 1, new byte[] {stage});
    }
    public final void saveStageLevel() {         
        Storage.writeRecord("Stage", 2, new byte[] {stageLevel});
    }
    // end saved stage store

    //--------------------------------------------

    // start saved elfs store
    public final void loadElfs(int[] fairy, int[] devil)
    {

 		try {

	          // Record 1 holds four ints interleaved as fairy[0], devil[0], fairy[1], devil[1], so
	          // both arrays need at least two entries. A failed read is swallowed: entries already
	          // read are kept and the rest are left as they were.
	          DataInputStream in = new DataInputStream(new ByteArrayInputStream(Storage.readRecord("Elfs",1)));

              for(int i = 0; i < 2; i++){
	  	              fairy[i] = in.readInt();
		              devil[i] = in.readInt();
	             }
                 
            }
         catch(Exception e) { }
    }

     public final void saveElfs(int[] fairy, int[] devil) {

	    // With an existing store, record 1 is overwritten; otherwise the store is created and the
	    // data appended, which makes it record 1.
	    if(Storage.storeExists("Elfs"))
        {

		try {
		        ByteArrayOutputStream bo = new ByteArrayOutputStream();

		        DataOutputStream out = new DataOutputStream(bo);

                for(int i = 0; i < 2; i++){
                        out.writeInt(fairy[i]);
		                out.writeInt(devil[i]);
			        }
				
			        Storage.writeRecord("Elfs",1,bo.toByteArray());

				bo.close();
				out.flush();
		   }

			catch(Exception err){ }
		 }
        
	    else
        {	  
		     Storage.ensureStore("Elfs");

		    try {
		            ByteArrayOutputStream bo = new ByteArrayOutputStream();

		            DataOutputStream out = new DataOutputStream(bo);

                    for(int i = 0; i < 2; i++){
		                      out.writeInt(fairy[i]);
		                      out.writeInt(devil[i]);

			                }
			            Storage.appendRecord("Elfs", bo.toByteArray());

                        bo.close();
				        out.flush();
		               }
			catch(Exception err){}
           }
	 }
     // end saved elfs store


     //---------------------------------------------

     // Save enemy Characters Data start
    
    public final void saveCharacters(Token[] tokens)      // save generated characters
    {

        // The store is dropped and rebuilt on every save, so ids start again at 1: record 1 holds
        // the count and record i + 2 holds token i.
        if(Storage.storeExists("Characters")) {
        	Storage.deleteStore("Characters");
        }

        Storage.ensureStore("Characters");
                                       // save information regarding  how many characters in game

        Storage.appendRecord("Characters", new byte[] {(byte) 4});      
        
        // Field order must match loadCharacters exactly: type, position and path index, then luck
        // and anim state as bytes, four counters, then the card count and each card as UTF text.
        for(int i = 0; i < tokens.length; i++){
            	
			try{
				
				ByteArrayOutputStream bo = new ByteArrayOutputStream();        
				DataOutputStream out = new DataOutputStream(bo);
	
				out.writeByte(tokens[i].type);
				out.writeInt(tokens[i].posX);
				out.writeInt(tokens[i].posY);
				out.writeInt(tokens[i].pathIndex);
				
				out.writeByte(tokens[i].getLuck());
				out.writeByte(tokens[i].getAnimState());
				
				out.writeInt(tokens[i].detainedRounds);
				out.writeInt(tokens[i].luckRounds);
				out.writeInt(tokens[i].propertyCount);
				out.writeInt(tokens[i].score);
			
				out.writeInt(tokens[i].cards.size());
				
				for(int z = 0; z < tokens[i].cards.size(); z++)
				{
					// Cards are stored through toString and come back as Strings.
					out.writeUTF(tokens[i].cards.elementAt(z).toString());
				}

				Storage.appendRecord("Characters", bo.toByteArray());                         // Save the character information to the storage one 
		        bo.close();
	    	    out.flush();
			}
	
			catch(Exception err) { }
        }
	
    }
    
    public final Token[] loadCharacters(Board b)
    {
    	
    	if(Storage.storeExists("Characters"))
        {
    		// Token i is read from record i + 2, matching the layout that saveCharacters writes.
    		byte totalCharacters = Storage.readRecord("Characters", 1)[0];                               // extract how many characters there are
		
    		Token[] tokens = new Token[totalCharacters];
		
    		
	    	for(int i = 0; i < tokens.length; i++){
	    		
				// A record that fails to read leaves its token null, or only partly filled if the
				// failure comes after construction.
				try{
					
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(Storage.readRecord("Characters", (i + 2))));                                // Read the character information from the record store and set the information 
				
				    tokens[i] = new Token(in.readByte());
				    // reset runs before the saved fields are applied, so the stored values replace
				    // what it sets for those fields.
				    tokens[i].reset(b);
				    tokens[i].posX = in.readInt();
				    tokens[i].posY = in.readInt();
				    tokens[i].pathIndex = in.readInt();
				    
				    tokens[i].setLuck(in.readByte());
				    tokens[i].setAnimState(in.readByte());
				    
				    tokens[i].detainedRounds = in.readInt();
				    tokens[i].luckRounds = in.readInt();
				    tokens[i].propertyCount = in.readInt();
				    tokens[i].score = in.readInt();
				    
				    int cardCount = in.readInt();
				    
				    for(int x = 0; x < cardCount; x++)
				    {
				    	tokens[i].cards.addElement(in.readUTF());
				    }
				}
				catch(Exception err) { }
		    }

    		
    		return tokens;   
        }
    	
    	// null means no characters have been saved yet.
    	return null;
    }
    
    
    
    
    //---------------------------------------------

    // start High Scores Data
    private void loadHighScores() {                    // check if this is a first time installation

        // Records 1 to 5 each hold a UTF name and then a short score, read into ranks 0 to 4. A
        // record that fails keeps its "---" and 0 defaults.
        if(Storage.storeExists("HighScore")) {           // if not, load the saved high scores

	        for(int i = 0; i < highScoreCount; i++){
				try{
					// Open up all the player's saved high scores

		            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Storage.readRecord("HighScore",(i + 1))));

		            highScoreNames[i] = in.readUTF();

		            highScores[i] = in.readShort();

				  }
			   catch(Exception err) { }
            }
        }

        else{

        	// Writing the defaults gives every rank a record that addHighScore can later overwrite
        	// by id.
        	Storage.ensureStore("HighScore"); // otherwise, create the store with the default entries

	        for(int i = 0; i < highScoreCount; i++){
			   try{
							ByteArrayOutputStream bo = new ByteArrayOutputStream();

							DataOutputStream out = new DataOutputStream(bo);

							out.writeUTF(highScoreNames[i]);

							out.writeShort(highScores[i]);

							Storage.appendRecord("HighScore", bo.toByteArray());

							bo.close();

							out.flush();
				      }

			        catch(Exception err){ }
		        }
        }
    }

    public final boolean qualifiesForHighScore() {
        // A tie with the lowest score still qualifies.
        return(score >= highScores[highScoreCount - 1]);
    }


    public final boolean addHighScore(String name) {

        if(qualifiesForHighScore()) {
            int addPosition = 0;
            // Finds the first rank whose score is not above the new one, so a tie goes ahead of
            // the older equal score. Example: scores {50, 40, 30, 20, 10} and a score of 30 give
            // position 2.
            while(score < highScores[addPosition])
	        addPosition++;

            // Walks from the bottom up so each rank copies the one above before that one is
            // overwritten, and the old lowest entry drops off. In the example the table becomes
            // {50, 40, 30, 30, 20}, and each changed rank is written to record i + 1.
            for(int i = highScoreCount - 1; i >= addPosition; i--){
		    try{
				    ByteArrayOutputStream bo = new ByteArrayOutputStream();
				    DataOutputStream out = new DataOutputStream(bo);

				    if(i != addPosition){
					    highScores[i] = highScores[i - 1];
					    highScoreNames[i] = highScoreNames[i - 1];
				     }
				    else{
					   // The cast to short means scores outside -32768 to 32767 are not stored as
					   // they are.
					   highScores[i] = (short)score;
					   highScoreNames[i] = name;
				      }

				  out.writeUTF(highScoreNames[i]);
				  out.writeShort(highScores[i]);
				  Storage.writeRecord("HighScore", (i + 1), bo.toByteArray());
				  bo.close();
				  out.flush();
				 }
			   catch(Exception err) {}
            }

            return true;
        }
        else
            return false; // player didn't qualify for high score entry
    }

    /**
     * Both getters return the live arrays, so a caller's changes show up in this object.
     */
    public final String[] getHighScoreNames() {                    // quicker access to high score names

        return highScoreNames;
    }

    public final short[] getHighScores() {                         // quicker access to high scores

        return highScores;
    }
    // end High Scores Data saving

    // Get and set values 
    public final void setStage(byte stage) {

        this.stage = stage;
    }

    public final byte getStage() {

        return stage;
    }

    /**
     * Sets the shared static score that qualifiesForHighScore and addHighScore compare.
     */
    public final void setScore(int score){

    	SaveData.score = score;
    }
}
