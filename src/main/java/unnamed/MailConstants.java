/*
 * Holds two shared string tables, statNames and folderNames, filled once by the static initializer
 * when the class is first used.
 */
package unnamed;

public final class MailConstants {

	  /**
	   * Nine names, with "all" at 0 and "total" at 8; entries 3 to 6 are the read, write, delete
	   * and rename names that accessFlags reuses.
	   */
	  public static final String[] statNames;

	  /**
	   * Eight folder names, "inbox" at index 0 through "other" at 7; the field is final but its
	   * elements can still be replaced.
	   */
	  public static final String[] folderNames;

	  static {
		  short[] statusCodes={400,401,403,405,406,407,500,501,502,503,504,505,205,974};

		  Object[] errorStatuses={
		        new Short((short)58),
		          LocaleStrings.stringTableI,
		          new Short((short)63),
		          new Short((short)192),
		          new Short((short)59),
		          LocaleStrings.stringTableI,
		          new Short((short)62),
		          new Short((short)60),
		          new Short((short)66),
		          new Short((short)66),
		          new Short((short)66),
		          new Short((short)57),
		          new Short((short)192),
		          new Short((short)65)
		  };

		  String[] scopeOpts={"all","system","user"};

		  statNames=new String[]{"all","type","function","read","write","delete","rename","unread","total"};

		  String[] searchFields = { "all", "from", "to", "cc", "bcc", "subject", "sentdate", "attachment", "contentsize" };

		  String[]  rngOpts={"offset","maxsize"};

		  String[]  posOpts={"absolute","relative"};

		  String[]  dirs={"next","previous"};

		  String[]  envOpts={"mode","direction"};

		  String[]  metaOpts={"message"};

		  String[]  metaOpts2={"Page"};

		  String[]  sizeOpts={"maxsize"};

		  String[] searchFields2={"all","from", "to", "cc", "bcc", "subject","sentdate", "attachment", "seen" };

		  String[]  authTypes={"system","user"};

		  folderNames=new String[]{"inbox","outbox","spam","sent","draft","trash","saved","other"};

		  // Reads statNames, so it must stay after statNames is assigned; placed earlier,
		  // statNames would still be null and this line would throw a NullPointerException.
		  String[] accessFlags={statNames[3],statNames[4],statNames[5],statNames[6]};

		  String[]  pushOpts={"term","notification","devid","user"};

		  String[]  categoryOpts={"category"};

		  String[]  optOpts={"all","off","custom"};

		  String[]  statusOpts={"status"};

		  String[]  acceptedOpts={"accepted"};

		  String[]  answerOpts={"answer"};

		  String[] flagNames={"answered","flagged","deleted","seen"};
	  }
	}
