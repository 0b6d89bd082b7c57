package cz.dorvaria.game;

/**
 * 
 * Stores info about one card (object in the game with specific color and image, if challenged with pattern correct answer returns sount and label
 *
 */
public class Card {
	int id;	                        // unique id
	String name_cs = "";            // czech name of the object      
	String name_en = "";            // english name
	String name_cs_participle = "";  // in participle form
	String name_cs_past = "";        // in past form
	String name_en_participle;       // in participle form
	String name_en_past = "";        // in past form
	String sound_cs;                 // sound path
	String sound_cs_past;            // sound path
	String sound_cs_participle;      // sound path
	String sound_en;                 // sound path
	String sound_en_past;            // sound path
	String sound_en_participle;      // sound path
	String picture;                  // picture path
	String picture2;                  // picture path alternative
	String red_cs;                  // part of picture path - adedtional info about color - only for objects uniformly changing red color
	String example_en;               // out of use
	String example_en_participle;    // out of use
	String example_en_past;          // out of use
	String ex_sound_en;             // out of use
	String ex_sound_en_participle;   // out of use
	String ex_sound_en_past;         // out of use
	
	public Card(){
		name_cs_participle = "";
		name_cs_past = "";
		name_cs = "";
		example_en_participle = "";
		example_en_past = "";
		example_en = "";
	}
	
	/**
	 * The card's key in its lesson: name_en, or name_cs when name_en is null or empty.
	 */
	String getKey(){
		return (name_en == null || name_en.equals("")) ? name_cs : name_en;
	}

	/**
	 * 
	 * @param czech true if getting czech
	 * @param past if getting past
	 * @return sound path
	 */
	String getSound(boolean czech, boolean past){
		// false selects the present form (1) and true the past form (2), so participle sounds are
		// reachable only through the int overload.
		int p = past ? 2 : 1;
		return getSound(czech, p);
	}
	
	/**
	 * 
	 * @param czech true if getting czech
	 * @param past 1 if getting present, 2 if getting past, otherwise participle
	 * @return sound path
	 */
	String getSound(boolean czech, int past){
		// Any value other than 1 or 2, for example 0 or 3, selects the participle; the result is
		// null for any sound not assigned.
		return czech ? (past==1) ? sound_cs      : ((past==2) ? sound_cs_past      : sound_cs_participle)
				           : (past==1) ? sound_en      : ((past==2) ? sound_en_past      : sound_en_participle);
	}

	/**
	 * 
	 * @param czech true if getting czech
	 * @param past if getting past
	 * @return label of correct answer
	 */
	String getLabel(boolean czech, boolean past){
		// Same mapping as getSound: participle labels need the int overload.
		int p = past ? 2 : 1;
		return getLabel(czech,p);
	}
	/**
	 * 
	 * @param czech true if getting czech
	 * @param past 1 if getting present, 2 if getting past, otherwise participle
	 * @return label of correct answer
	 */
	String getLabel(boolean czech, int past){
		// Unlike the other names, the English participle has no empty default, so its label can be
		// null.
		return czech ? (past==1) ? name_cs    : ((past==2) ? name_cs_past    : name_cs_participle)
						   : (past==1) ? name_en    : ((past==2) ? name_en_past    : name_en_participle);
	}
}
