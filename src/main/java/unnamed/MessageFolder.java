/*
 * Holds one page of up to capacity messages as parallel column arrays, one slot per message, with
 * a table mapping each key to its slot. The arrays stay null until reset allocates them, so reset
 * must run before addKey, addEntry or any accessor. addKey gives a key its slot, and addEntry
 * stores a MailRecord both in that slot and in the table that Mailbox.getEntries returns. The
 * accessors fall back to empty or default values for unknown keys and indexes. Pages are linked
 * through previous and next, and openNeighbor and close work with the Mailbox to create, activate,
 * reorder and mark them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MessageFolder {
	public String[] ids, subjects, senders, senderAddresses,ccs;
	public Vector[] toLists,toNames,attachmentLists,threadLists, headerLists,referenceLists;
	public String[] labels;
	public String[][] stringGroups;
	public Vector[][] vectorGroups;
	public int[] sizes,dates,offsets,counts;
	public int[][] intGroups;
	public short[][] shortGroups;
	public short[] shortValues;
	public boolean[] seenFlags,readFlags,answeredFlags,flaggedFlags, deletedFlags;
	public Mailbox owner;
	public MessageFolder previous,next;
	/**
	 * Maps a key to its slot. addKey writes it, removeEntry clears one key, shiftArrays renumbers
	 * it and reset replaces it.
	 */
	private Hashtable indexByKey;
	/**
	 * capacity sizes every column and is set only by the constructor in this class. count limits
	 * the scans of the checked column; reset zeroes it, removeEntry and shiftArrays lower it, and
	 * addKey refuses new keys once it reaches capacity.
	 */
	public int capacity, count;
	public boolean loaded;
	public MailRecord[] entries;
	public String[] bodies,reads,sources,folderPaths,snippets;
	public Vector[] ccLists,bccLists;
	public String[] sentDates,sizeLabels,tags;
	public String[] uids,names;
	/**
	 * Zeroed by reset and markLoaded and raised by incrementUse; isIdle reports true while it is
	 * below one.
	 */
	private int useCount;
	public boolean[][] booleanGroups;
	public boolean[] attachmentFlags;
	public Vector[] tagLists,noteLists,extraLists,signatureLists,lockLists;
	public boolean[] selectedFlags,checked;
	public boolean hasChecked;
	public int sortOrder;
	private boolean marked;
	public boolean selected;
	/**
	 * 199 on construction and after close with previous set, and 201 or 202 from openNeighbor.
	 * setSelected consumes 199, 201, 202 and 203 and leaves 200.
	 */
	public short stateCode;
	public boolean expanded, collapsed;
	public String titleText, subtitleText;
	/**
	 * Chooses which of expanded or collapsed state 203 updates in setSelected.
	 */
	public boolean flagInverted;
	public final Mailbox store;
	/**
	 * Per-message columns of the message view, of stored drafts and of stored bodies: Cc names
	 * (ccLists holds the addresses), whether the To and Cc lists were cut short and how many
	 * recipients they had, the reply address, the original message of a draft (uid, name, folder)
	 * and its compose type (0 new, 1 reply, 2 reply-all, 3 forward), the preview of a row (1
	 * snippet, 2 Cc and Bcc, else the To names), a stored body's lines and extra text.
	 */
	public Vector[] ccNames, bodyLines;
	public boolean[] toTruncated, ccTruncated;
	public int[] toCounts, ccCounts, composeTypes, previewModes;
	public String[] replyAddresses, originalIds, originalNames, folderNames, extraText;
	/** The addresses of the folder's messages, for the address picker. */
	public String[] addressList;
	
	/**
	 * Only records its arguments and default states; the columns are built by reset.
	 */
	public MessageFolder(Mailbox store, int size, Mailbox owner) {
		this.store = store;
		this.stateCode = 199;
		this.collapsed = true;
		this.titleText = (this.subtitleText = "");
		this.capacity = size;
		this.owner = owner;
		
	}
	
	/**
	 * Outside 199 and 201 to 203, only selected changes. Example: state 201 with selected true
	 * gives expanded true, collapsed false and state 200; with selected false, collapsed is true
	 * instead.
	 */
	public final void setSelected(boolean selected)
	{
		this.selected = selected;
	
		switch (this.stateCode) {
		case 201:
			this.expanded = true;
			if (!this.selected)
				this.collapsed = true;
			else
				this.collapsed = false;
			this.stateCode = 200;
			break;
		case 202:
			this.collapsed = true;
			if (this.selected)
				this.expanded = false;
			else
				this.expanded = true;
			this.stateCode = 200;
			break;
		case 203:
			// The flag not chosen keeps its earlier value.
			if (!this.flagInverted)
				this.collapsed = (this.selected ? false : true);
			else
				this.expanded = (!this.selected ? true : false);
			this.stateCode = 200;
			break;
		case 199:
			this.expanded = false;
			if (!this.selected)
				this.collapsed = true;
			else
				this.collapsed = false;
			this.stateCode = 200;
		}
		
	}
	
	/**
	 * Clears this page's checks, then uses the neighbour in the requested direction. A missing
	 * neighbour is created through the store, reset, passed to activateBody with the opposite of
	 * next, and left in state 201 for next or 202 for previous, so its first setSelected sets the
	 * expand flags. An existing neighbour is only moved to the front of openBodies. Either way it
	 * becomes the store's head.
	 */
	public final void openNeighbor(boolean next) {
		checked = new boolean[capacity];
		hasChecked = false;
		MessageFolder o = next ? this.next : previous;
		if (o == null) {
			o=store.createBody(capacity, owner);
			o.reset();
			store.activateBody(o,!next);
			o.stateCode=(short)( next ? 201: 202);
		
		} else {
			moveToFront(o);
		}
		
		store.head=o;
	}
	
	/**
	 * A loaded close passes this page to store.openBody unless the store is armed, and skips the
	 * marking. An unloaded close marks pages through every next link, starting from the chain's
	 * first page with previous or from this page without it. It then either resets a new page
	 * passed to openBody, or resets this page and activates it. Example: with A, B and C linked
	 * both ways, closing C with previous walks back to A, so A, B and C are all marked.
	 */
	public final synchronized void close(boolean loaded, boolean previous) {
		if(loaded && !store.armed)
			store.openBody(this);
		MessageFolder o=null;
		if (!loaded) {
			if(previous){
				// walk back to the first folder of the chain
				MessageFolder prev=this.previous;
				do{
					o=prev;
					if(o==null)
						break;
					prev=o.previous;
				}while(prev!=null);
			}else o=this;
			
			// Reached when previous is set and this page has no previous one: the walk yields
			// null, so marking starts here.
			if(o==null)
				o=this;
			
			while(o!=null){
				o.marked=true;
				o=o.next;
			}
			if(previous)
				store.openBody(store.createBody(capacity, owner)).reset();
			else{
				this.reset();
				store.activateBody(this,false);
			}
			
		}
		// setSelected runs on the current state first. With previous, state 199 is set afterwards
		// so the next setSelected treats the page as new.
		this.setSelected(false);
		if (previous)
            this.stateCode = 199;
		this.loaded=loaded;
	}
	
	/**
	 * The key must already have a slot from addKey, because indexOf returns -1 for an unknown key
	 * and entries[-1] throws. When dropPrevious is true, the previous entry is not passed to setState.
	 */
	public final synchronized MailRecord addEntry(String key,int number,int size,String subject,boolean hasAttachment,int persistedCount,String location, boolean dropPrevious,boolean answered) {
		
		// Read before the store's table is overwritten below, since afterwards the key would give
		// the new record.
		MailRecord oldEntry = store.getEntry(key);
		MailRecord entry = new MailRecord(store);
		if(dropPrevious)
			oldEntry=null;
		entry.setState(number,size, subject,hasAttachment ,persistedCount,location, oldEntry, answered);
		try{
			Mailbox.getEntries(store).remove(key);
		} catch(Exception ex){
			
		}
		
		// The shared table and this page's slot end up holding the same record.
		Mailbox.getEntries(store).put(key, entry);
		entries[indexOf(key)]=entry;	
		return entry;
	}
	
	/**
	 * Replaces every column with a fresh array of capacity length and drops all keys, checks and
	 * marks.
	 */
	public synchronized void reset() {
		selected=false;
		int size=capacity;
		count=0;
		useCount=0;
		
		entries = new MailRecord[size];
		indexByKey = new Hashtable(size);
		loaded=false;
		marked=false;
		uids = new String[size];
		names = new String[size];
		ids = new String[size];
		subjects = new String[size];
		senders = new String[size];
		senderAddresses = new String[size];
		ccs = new String[size];
		toLists = new Vector[size];
		toNames = new Vector[size];
		seenFlags = new boolean[size];
		sizes = new int[size];
		attachmentLists = new Vector[size];
		threadLists = new Vector[size];
		readFlags = new boolean[size];
		offsets = new int[size];
		headerLists = new Vector[size];
		referenceLists = new Vector[size];
		labels = new String[size];
		shortValues = new short[size];
		answeredFlags = new boolean[size];
		flaggedFlags = new boolean[size];
		deletedFlags = new boolean[size];
		dates = new int[size];
		attachmentFlags = new boolean[size];
		tagLists = new Vector[size];
		noteLists = new Vector[size];
		extraLists = new Vector[size];
		signatureLists = new Vector[size];
		lockLists = new Vector[size];
		counts = new int[size];
		folderPaths = new String[size];
		sources = new String[size];
		reads = new String[size];
		bodies = new String[size];
		snippets = new String[size];
		ccLists = new Vector[size];
		bccLists = new Vector[size];
		sentDates = new String[size];
		sizeLabels = new String[size];
		tags = new String[size];
		selectedFlags  = new boolean[size];
		checked = new boolean[size];
		ccNames = new Vector[size];
		bodyLines = new Vector[size];
		toTruncated = new boolean[size];
		ccTruncated = new boolean[size];
		toCounts = new int[size];
		ccCounts = new int[size];
		composeTypes = new int[size];
		previewModes = new int[size];
		replyAddresses = new String[size];
		originalIds = new String[size];
		originalNames = new String[size];
		folderNames = new String[size];
		extraText = new String[size];
		hasChecked=false;
		// The groups hold references to the arrays just made, so they are rebuilt here; groups
		// kept from an earlier reset would point at discarded arrays.
		intGroups=new int[][]{sizes,dates,offsets,counts};
		stringGroups=new String[][]{names,ids,subjects,senders,labels,sources,folderPaths, bodies, reads, snippets,sentDates,sizeLabels,tags};
		booleanGroups=new boolean[][]{seenFlags,readFlags,answeredFlags,flaggedFlags, deletedFlags};
		vectorGroups=new Vector[][]{toLists,toNames,attachmentLists,threadLists,headerLists,referenceLists,ccLists,bccLists};
		shortGroups=new short[][]{shortValues};
		sortOrder=0;
	}

	public final void markLoaded() {
		useCount=0;
		loaded=true;
	}
	
	public final void incrementUse(){
		useCount++;
	}
	
	/**
	 * Drops slot 0: its key leaves the index, every other key's slot falls by one, and each column
	 * moves one place left while the last slot keeps its previous value. Example: keys a, b, c at
	 * 0, 1, 2 become b at 0 and c at 1, and uids a, b, c, d become b, c, d, d.
	 */
	public final void shiftArrays(){
		int j=0;
		Enumeration enums = indexByKey.keys();
		// Keys are copied first so the loop below does not enumerate the table it removes from and
		// puts into.
		Vector keys= new Vector() ;
		while(enums.hasMoreElements()){
			keys.addElement(enums.nextElement());
		}
		enums= keys.elements();
		while(enums.hasMoreElements()){
			String key=(String)enums.nextElement();
			int index=((Integer)indexByKey.remove(key)).intValue();
			if(index==0) continue;
			indexByKey.put(key, new Integer(index-1));
		}
		
		count--;
				
		shiftObjects(entries);
		shiftObjects(uids);
		shiftObjects(names);
		shiftObjects(ids);
		shiftObjects(subjects);
		shiftObjects(senders);
		shiftObjects(senderAddresses);
		shiftObjects(ccs);
		shiftObjects(toLists);
		shiftObjects(toNames);
		shiftBooleans(seenFlags);
		shiftInts(sizes);
		shiftObjects(attachmentLists);
		shiftObjects(threadLists);
		shiftBooleans(readFlags);
		shiftInts(offsets);
		shiftObjects(headerLists);
		shiftObjects(referenceLists);
		shiftObjects(labels);
		// shortValues is shifted inline because shiftInts takes only int arrays.
		for(j=1; j<(shortValues.length);j++)
            shortValues[j-1]=shortValues[j];
		shiftBooleans(answeredFlags);
		shiftBooleans(flaggedFlags);
		shiftBooleans(deletedFlags);
		shiftInts(dates);
		shiftBooleans(attachmentFlags);
		shiftObjects(tagLists);
		shiftObjects(noteLists);
		shiftObjects(extraLists);
		shiftObjects(signatureLists);
		shiftObjects(lockLists);
		shiftInts(counts);
		shiftObjects(folderPaths);
		shiftObjects(sources);
		shiftObjects(reads);
		shiftObjects(bodies);
		shiftObjects(snippets);
		shiftObjects(ccLists);
		shiftObjects(bccLists);
		shiftObjects(sentDates);
		shiftObjects(sizeLabels);
		shiftObjects(tags);
		shiftBooleans(selectedFlags);
		shiftBooleans(checked);
		shiftObjects(ccNames);
		shiftObjects(bodyLines);
		shiftBooleans(toTruncated);
		shiftBooleans(ccTruncated);
		shiftInts(toCounts);
		shiftInts(ccCounts);
		shiftInts(composeTypes);
		shiftInts(previewModes);
		shiftObjects(replyAddresses);
		shiftObjects(originalIds);
		shiftObjects(originalNames);
		shiftObjects(folderNames);
		shiftObjects(extraText);
	}
	
	 /**
	  * Copies each element one place left; arrays shorter than two are left unchanged.
	  */
	 private void shiftInts(int[] group){
		 int j;
		 for(j=1; j<(group.length);j++)
             group[j-1]=group[j];
	}
	 
	 private void shiftObjects(Object[] group){
		 int j;
		 for(j=1; j<(group.length);j++)
             group[j-1]=group[j];
	}
	 
	 private void shiftBooleans(boolean[] group){
		 int j;
		 for(j=1; j<(group.length);j++)
             group[j-1]=group[j];
	}
	 
	public final boolean isIdle(){
		if(useCount<1)
			return true;
		return false;
	}
	
	/**
	 * A key already present keeps its slot, ignores index and gives true. A new key is refused
	 * with false once count reaches capacity. count is not raised here.
	 */
	public final boolean addKey(int index,String key){
		synchronized(this){
			int i=indexOf(key);
			if(i<=-1){
				if(count>=capacity)
		            return false;
				indexByKey.put(key, new Integer(index));
				
			}
			return true;
		}
		
	}
	
	public final synchronized int indexOf(String key){
			Integer integer=(Integer)indexByKey.get(key);
			if(integer!=null)
				return integer.intValue();
			return -1;
		
	}


	/**
	 * Out-of-range indexes fall back to 0; for example, with capacity 20, both 25 and -1 give 0.
	 */
	public final void setSortOrder(int index) {
		if(index<0 || index>=capacity){
			sortOrder=0;
			return;
		}
		sortOrder=index;
		
	}

	/**
	 * Checks against capacity, not count, so a slot past the last stored message passes and reads
	 * its default.
	 */
	public final synchronized void checkIndex(int index){
		if(index<0 || index>=capacity)
			throw new IndexOutOfBoundsException();
	}
	
	
	public final synchronized boolean getFlagAt(boolean[] group,int index){
		try{
			checkIndex(index);
		}catch(IndexOutOfBoundsException e){
			return false;
		}
		return group[index];
	}

	public final synchronized int getIntAt(int[] group,int index){
		try{
			checkIndex(index);
		}catch(IndexOutOfBoundsException e){
			return 0;
		}
		return group[index];
	}
	
	
	
	/**
	 * Gives the empty string for a bad index whatever the column's type, so a caller that casts to
	 * Vector or MailRecord needs an index in range.
	 */
	private synchronized Object getObjectAt(Object[] group,int index){
		try{
			checkIndex(index);
		}catch(IndexOutOfBoundsException e){
			return "";
		}
		return group[index];
	}
	
	/**
	 * An unknown key gives -1, which fails checkIndex, so the result is the empty string for a
	 * String column and null for any other.
	 */
	public final synchronized Object getObjectByKey(Object[] group,String key){
		int i=indexOf(key);
		try{
			checkIndex(i);
		}catch(IndexOutOfBoundsException e){
			return group instanceof String[] ? "" : null;
		}
		return group[i];
	}
	
	/**
	 * Clears the key's slot without moving other slots. uids and names become the empty string;
	 * sizes, offsets and dates become -1; other cleared columns become null, false or 0; and count
	 * falls by one. An unknown key changes nothing.
	 */
	private void removeEntry(String key){
		synchronized(this){
			int index=indexOf(key);
			if(index>-1){
				indexByKey.remove(key);
				uids[index]="";
				names[index]="";
				ids[index]=null;
				subjects[index]=null;
				senders[index]=null;
				toLists[index]=null;
				toNames[index]=null;
				seenFlags[index]=false;
				sizes[index]=-1;
				attachmentLists[index]=null;
				threadLists[index]=null;
				readFlags[index]=false;
				offsets[index]=-1;
				headerLists[index]=null;
				referenceLists[index]=null;
				labels[index]=null;
				shortValues[index]=0;
				answeredFlags[index]=false;
				flaggedFlags[index]=false;
				deletedFlags[index]=false;
				dates[index]=-1;
				attachmentFlags[index]=false;
				counts[index]=0;
				folderPaths[index]=null;
				sources[index]=null;
				reads[index]=null;
				bodies[index]=null;
				snippets[index]=null;
				ccLists[index]=null;
				bccLists[index]=null;
				sentDates[index]=null;
				ccNames[index]=null;
				bodyLines[index]=null;
				toTruncated[index]=false;
				ccTruncated[index]=false;
				toCounts[index]=0;
				ccCounts[index]=0;
				composeTypes[index]=0;
				previewModes[index]=0;
				replyAddresses[index]=null;
				originalIds[index]=null;
				originalNames[index]=null;
				folderNames[index]=null;
				extraText[index]=null;
				entries[index]=null;
				count--;
			}
		}
	}
	
	
	
	public final synchronized void setFlagAt(boolean[] group,int index, boolean flag){
		try{
			checkIndex(index);
		}catch(IndexOutOfBoundsException e){
			return;
		}
		group[index]=flag;
	}
	

	/**
	 * Counts the checked slots among the first count, then fills an array of that size in slot
	 * order. Returns null, not an empty array, when none are checked.
	 */
	public final synchronized String[] getSelectedUids(){
		int c=0;
		for(int i=0;i<count;i++){
			if(checked[i])
				c++;
		}
		if(c>0){
			String[] result=new String[c];
			
			for(int i=0,j=0;i<count;i++){
				if(checked[i]){
					result[j]=getUid(i);
					j++;
				}
			}
			
			
			return result;
			
		}
		return null;
	}
	
	/**
	 * Same two passes as getSelectedUids, over names.
	 */
	public final synchronized String[] getSelectedNames(){
		int c=0;
		for(int i=0;i<count;i++){
			if(checked[i])
				c++;
		}
		if(c>0){
			String[] result=new String[c];
			
			for(int i=0,j=0;i<count;i++){
				if(checked[i]){
					result[j]=getName(i);
					j++;
				}
			}
			
			
			return result;
			
		}
		return null;
	}
	
	
	
	public final synchronized String getUid(int index){
		return (String)getObjectAt(uids,index);
	}
	
	public final synchronized String getName(int index){
		return (String)getObjectAt(names,index);
	}
	
	public final synchronized String getIdFor(String uid){
		return (String)getObjectByKey(ids,uid);
	}
	
	public final synchronized String getSenderAddress(String uid){
		return (String)getObjectByKey(senderAddresses,uid);
	}
	
	public final synchronized String getSubject(String uid){
		return (String)getObjectByKey(subjects,uid);
	}
	
	public final synchronized String getNameFor(String uid){
		return (String)getObjectByKey(names,uid);
	}
	
	public final synchronized String getSender(String uid){
		return (String)getObjectByKey(senders,uid);
	}
	
	public final synchronized String getLabel(String uid){
		return (String)getObjectByKey(labels,uid);
	}
	
	public final synchronized MailRecord getEntry(String uid){
		return (MailRecord)getObjectByKey(entries,uid);
	}
	
	public final synchronized Vector getToList(String uid){
		return (Vector)getObjectByKey(toLists,uid);
	}
	
	public final synchronized Vector getTagList(String uid){
		return (Vector)getObjectByKey(tagLists,uid);
	}
	
	public final synchronized Vector getAttachments(String uid){
		return (Vector)getObjectByKey(attachmentLists,uid);
	}
	
	public final synchronized Vector getHeaderList(String uid){
		return (Vector)getObjectByKey(headerLists,uid);
	}
	
	public final synchronized Vector getExtraList(String uid){
		return (Vector)getObjectByKey(extraLists,uid);
	}

	public final synchronized Vector getNoteList(String uid){
		return (Vector)getObjectByKey(noteLists,uid);
	}

	public final synchronized Vector getSignatureList(String uid){
		return (Vector)getObjectByKey(signatureLists,uid);
	}

	public final synchronized Vector getCcList(String uid){
		return (Vector)getObjectByKey(ccLists,uid);
	}

	public final synchronized Vector getBccList(String uid){
		return (Vector)getObjectByKey(bccLists,uid);
	}

	public final synchronized String getReplyTo(String uid){
		return (String)getObjectByKey(replyAddresses,uid);
	}

	public final synchronized Vector getBodyLines(String uid){
		return (Vector)getObjectByKey(bodyLines,uid);
	}
	
	
	/**
	 * Vector.indexOf uses equals, which this class does not override, so o is found by identity; a
	 * page not in openBodies is left where it is.
	 */
	public final void moveToFront(MessageFolder o){
		int j=store.openBodies.indexOf(o);
		if(j>-1){
			MessageFolder om=(MessageFolder)store.openBodies.elementAt(j);
			store.openBodies.removeElementAt(j);
			store.openBodies.insertElementAt(om, 0);
		}
	}

	/**
	 * A fresh two-element array on each call; both values are false while the store is inactive or
	 * read-only.
	 */
	public final synchronized boolean[] getStateFlags() {
		if(!store.active || store.readOnly){
			return new boolean[]{false,false};
		}
		return new boolean[]{this.expanded, this.collapsed};
	}


	
	/**
	 * These static helpers reach private members for other classes.
	 */
	public static final void removeKey(MessageFolder folder, String key){
		folder.removeEntry(key);
	}
	
	public final static boolean setMarked(MessageFolder folder, boolean flag){
		folder.marked=flag;
		return flag;
	}

	public final static Object fetchElement(MessageFolder folder, Object[] group,int index){
		return folder.getObjectAt(group, index);
	}
	
	public final static Hashtable getIndexMap(MessageFolder folder){
		return folder.indexByKey;
	}
	
	public final static boolean isMarked(MessageFolder folder){
		return folder.marked;
	}

	/**
	 * Checking sets hasChecked at once. Unchecking rescans the first count slots and clears
	 * hasChecked only when none remain. Example: with count 3 and checks false, true, false,
	 * unchecking 1 leaves none, so hasChecked becomes false.
	 */
	public final void setChecked(int index, boolean check){
		try{
			checkIndex(index);
		}catch(IndexOutOfBoundsException e){
			return;
		}
		checked[index]=check;
		int j=0;
		if(check){
			hasChecked=true;
			return ;
		}
		for(; j<count;j++){
			if(checked[j])
				break;
		}
		if(j==count)
			hasChecked=false;
	}
	
	
}
