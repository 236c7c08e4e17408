package com.elritia.phoenix;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DTSocialScoresGoogle extends DTSocialScores
{
	/**
	 * mRank stays -1 when no rank is known for the current player.
	 */
	public class LeaderboardRank
	{
		public long	mScore = 0;
		public long	mRank = -1;
	}
	
	/**
	 * These prefixes are followed by the current player ID, so each account keeps its own files.
	 */
	private static final String LOCAL_LEADERBOARD_FILENAME_PREFIX = "GPSScores_";
	private static final String LOCAL_ACHIEVEMENT_FILENAME_PREFIX = "GPSAchievement_";

	//	States
	private DMSocialServicesGoogle			mDMSocialServices = null;
	private HashMap<String,AchievementProgress>	mAchievements = null;
	private HashMap<String,LeaderboardRank>			mLeaderboards = null;
	private HashMap<String,AchievementProgress>	mLocalAchievements = null;
	private HashMap<String,Long>				mLocalLeaderboards = null;
	
	//	Listener for achievement data instances.
	private ResultCallback<Achievements.LoadAchievementsResult> mLoadAchievements = new ResultCallback<Achievements.LoadAchievementsResult>() {

	    @Override
	    public void onResult(final Achievements.LoadAchievementsResult result) {

	        if (result.getStatus().isSuccess()) {
	        	AchievementBuffer achievementBuffer = result.getAchievements();
	            for (int i = 0; i < achievementBuffer.getCount(); i++ ) 
	            {
	                final Achievement achievement = achievementBuffer.get(i);
	                final AchievementProgress ap = new AchievementProgress();
	                ap.mType = achievement.getType();
	            	if( ap.mType == Achievement.TYPE_STANDARD ) {
		                ap.mCurrentStep = achievement.getState() == Achievement.STATE_UNLOCKED ? 1 : 0;
		                ap.mTotalStep = 1;
	            	}
	            	else {
		                ap.mCurrentStep = achievement.getCurrentSteps();
		                ap.mTotalStep = achievement.getTotalSteps();
	            	}

	                //	Store achievement
					String ID = achievement.getAchievementId();
					
		            mAchievements.put(ID, ap);	           

					//	Save the highest total out be it local or remote
					AchievementProgress localProgress = mLocalAchievements.get(ID);
		            if( localProgress != null )
		            {
		            	// Progress is compared as a fraction so that different step totals line
		            	// up. For example, local 3/10 gives 0.3 and remote 2/10 gives 0.2, so the
		            	// local value wins and setAchievementProgress(ID, 30) pushes it up.
		            	float locLevel = localProgress.mCurrentStep * 1.0f / localProgress.mTotalStep;
		            	float newLevel = ap.mCurrentStep * 1.0f / ap.mTotalStep;
		            	
						//	If local is more than remote update
		            	if( locLevel > newLevel )
		            		setAchievementProgress( ID, (int)Math.floor(100.0f * locLevel ) );
						//	Else local will be less than remote but remote will get (re)loaded so don't update
		            }
		            else {
		            	//	Store local copy from remote
		            	if( localProgress == null )
		            	{
		            		// The same AchievementProgress instance is now held in both maps, so
		            		// later edits to either map change both.
		            		mLocalAchievements.put(ID, ap);
		            		saveLocalAchievements();
		            	}
		            }
	            }
	            achievementBuffer.release();
	            
	            //	Submit any local achievements not reported remotely
	            Set<Map.Entry<String, AchievementProgress>> entries = mLocalAchievements.entrySet();
	            Iterator<Map.Entry<String, AchievementProgress>> iter = entries.iterator();
				while (iter.hasNext())
				{
					Map.Entry<String, AchievementProgress> entry = iter.next();
					String 				key = entry.getKey();
					AchievementProgress value = entry.getValue();
					
					// These entries exist locally but were not in the server's list, so they are
					// replayed as a percentage.
					if( !mAchievements.containsKey( key ))
					{
						//	Submit to Google
			            setAchievementProgress( key, (value.mCurrentStep * 100) / value.mTotalStep );
					}
				}
	        }
	    }
	};

	//	Listener for Leaderboard metadata instances
	private ResultCallback<Leaderboards.LeaderboardMetadataResult> mLoadLeaderboardMetadata = new ResultCallback<Leaderboards.LeaderboardMetadataResult>() {

	    @Override
	    public void onResult(final Leaderboards.LeaderboardMetadataResult result) {
	        // The sign-in and client checks are repeated here because the callback may run after
	        // sign-out.
	        if(mDMSocialServices.isScoringSignedIn()) {
                GoogleApiClient	client = mDMSocialServices.getClient();
                if( client != null ) {
		        	if( result.getStatus().isSuccess()) {
		            	for( final Leaderboard leaderboard : result.getLeaderboards() )	{
		            		// kick off loading the player's score for each leaderboard
		    				PendingResult<Leaderboards.LoadScoresResult> scores = 
		    						Games.Leaderboards.loadPlayerCenteredScores(client,
		    								leaderboard.getLeaderboardId(),
		    								LeaderboardVariant.TIME_SPAN_ALL_TIME,
		    								LeaderboardVariant.COLLECTION_PUBLIC,
		    								1);	//	Load player's own score

		    			scores.setResultCallback(mLoadScores);
	            	}
		        }
	        }
	        }
	    }
	};
	
	//	Listener for score load operations.
	private ResultCallback<Leaderboards.LoadScoresResult> mLoadScores = new ResultCallback<Leaderboards.LoadScoresResult>() {

	    @Override
	    public void onResult(final Leaderboards.LoadScoresResult result) {
	        if (result.getStatus().isSuccess()) {
	 			final LeaderboardScoreBuffer 	buffer = result.getScores();
	            final Leaderboard leaderboard = result.getLeaderboard();
	            String leaderboardID = leaderboard.getLeaderboardId();
	            LeaderboardRank rank;
                final Long localScore = mLocalLeaderboards.get(leaderboardID);
                
	            // An empty buffer means the player has no score on this leaderboard. Without a
	            // local score, rank -1 and score 0 are recorded.
	            if( buffer.getCount() == 0 ) {
	    			if( localScore != null )
	    				//	Submit this through to google
	    				submitLeaderboardScore(leaderboardID, localScore);
	    			else {
		                rank = new LeaderboardRank();
		                rank.mRank = -1;
		                rank.mScore = 0;
		                //	Store in leaderboard
		                mLeaderboards.put(leaderboardID, rank);
	    			}
	            } 
	            else {
	                final LeaderboardScore score = buffer.get(0);
                    final Player player = score.getScoreHolder();
                    final String playerId = player.getPlayerId();
                    final String currentPlayerId = mDMSocialServices.getScoringCurrentPlayerID();
                    // The single player-centred entry can belong to someone else when the current
                    // player has no score. In that case the locally stored score is treated as the
                    // one to trust.
                    if (!playerId.equals(currentPlayerId)) {
        	        	//	Only take stored value as authorative....
            			if( localScore != null )
            				//	Submit this through to google
            				submitLeaderboardScore(leaderboardID, localScore);
            			else {
            				//	Not our player...
            				rank = new LeaderboardRank();
			                rank.mRank = -1;
			                rank.mScore = 0;
			                //	Store in leaderboard
			                mLeaderboards.put(leaderboardID, rank);
            			}
                    }
                    else {
                    	// If the local score is higher than the server's, it is resubmitted. The
                    	// submit callback reloads the scores after a new best, so this cycle ends
                    	// once the server holds a score at least as high.
                    	if( ( localScore != null ) &&
                    		( score.getRawScore() < localScore ) )
            				//	Submit this through to google
            				submitLeaderboardScore(leaderboardID, localScore);
                    	else {
        		            //	Get stored score if none available here...
        		            if( localScore == null )
        		            {
        		            	mLocalLeaderboards.put(leaderboardID, score.getRawScore() );
        		            	saveLocalLeaderboardScores();
        		            }
        		            
	    	                if( mLeaderboards.containsKey( leaderboardID ) )
	    	                	rank = mLeaderboards.get( leaderboardID );
	    	                else {
	    		                rank = new LeaderboardRank();
	    		                // This is the same ID as leaderboardID, so the entry is stored
	    		                // under the key used by later lookups.
	    		                mLeaderboards.put(leaderboard.getLeaderboardId(), rank );
	    	                }
	    	                
	                    	rank.mRank = score.getRank();
		                    rank.mScore = score.getRawScore();
                    	}
                    }
	            }
	            buffer.release();
	        }

	    }
	};
	
	//	Listener for score submission operations.
	private ResultCallback<Leaderboards.SubmitScoreResult> mSubmitScore = new ResultCallback<Leaderboards.SubmitScoreResult>() {
	    @Override
	    public void onResult(final Leaderboards.SubmitScoreResult result) {
	        if (result.getStatus().isSuccess()) {
	            final ScoreSubmissionData scoreData = result.getScoreData();
            	GoogleApiClient	client = mDMSocialServices.getClient();
            	// Only a new best is reloaded: a score the server already holds is not resubmitted
            	// by the load callback again, even when no public entry shows the player.
            	if( ( client != null ) &&
            		scoreData.getScoreResult(LeaderboardVariant.TIME_SPAN_ALL_TIME).newBest )
            	{
    				// The trailing true forces a fresh load so that the new rank is read rather
    				// than a cached one.
    				PendingResult<Leaderboards.LoadScoresResult> scores = 
    						Games.Leaderboards.loadPlayerCenteredScores(client,
    								scoreData.getLeaderboardId(),
    								LeaderboardVariant.TIME_SPAN_ALL_TIME,
    								LeaderboardVariant.COLLECTION_PUBLIC,
    								1, true);	//	Load player's own score

    			scores.setResultCallback(mLoadScores);
            	}
	        }
	            
	    }
	};
	
	public DTSocialScoresGoogle( DMSocialServicesGoogle dmSocialServices ) {
		mDMSocialServices = dmSocialServices;
		mAchievements = new HashMap<String,AchievementProgress>();
		mLeaderboards = new HashMap<String,LeaderboardRank>();
		mLocalAchievements = new HashMap<String,AchievementProgress>();
		mLocalLeaderboards = new HashMap<String,Long>();

		//	Local storage
		loadLocalLeaderboardScores();
		loadLocalAchievements();
	}
	
	//	Called on listener notification to say GP services are signed in
	public void onSignInSucceeded()
	{
		if(mDMSocialServices.isScoringSignedIn()) {
			//	if we're signing into a different account blow away the previous
			//	local achievements and leaderboards so we don't push someone else's
			//	progress to the server
            String lastPlayer = mDMSocialServices.getScoringLastPlayerID();
            
            // An empty last-player ID means there was no earlier account, so the local caches are
            // kept. Only a different ID replaces them.
            if(!lastPlayer.isEmpty() &&
            		(lastPlayer.compareTo(mDMSocialServices.getScoringCurrentPlayerID()) != 0)) {
            	// The new player's own files are loaded, using the current player ID; a player
            	// without files starts from empty maps.
            	loadLocalAchievements();
            	loadLocalLeaderboardScores();
            }
            
			// Achievements and scores are synced only after the account-change check, so the
			// earlier player's caches are not pushed.
			syncAchievements();
			syncScores();
		}
	}
	
	public void onSignInFailed() {
	}
	
	@Override
	public void	showAchievements()
	{
		if(mDMSocialServices.isScoringSignedIn()) {
            GoogleApiClient	client = mDMSocialServices.getClient();
			if( client != null ) {
				Intent v = Games.Achievements.getAchievementsIntent( client );
				// All of these screens use the same request code, 9002.
				if( v != null )
					DCCore.getInstance().getActivity().startActivityForResult( v, 9002 );
			}
		}
	}

	//	Returns an achievement's progress as a percentage
	@Override
	public int	getAchievementProgress( String achievementID )
	{
		//	Map these scores in case they've been retreived from google
		AchievementProgress progress = mAchievements.get( achievementID );
		if( progress != null )
		{
			//	We only care about total steps as this is from google server...
			return (progress.mCurrentStep * 100 / progress.mTotalStep );
		}
		
		// An achievement with no server or local-placeholder entry reports 0 percent.
		return 0;
	}
	
	@Override
	//	Completes ach
	public void completeAchievement( String achievementID )
	{
		GoogleApiClient	client = null;
        if(mDMSocialServices.isScoringSignedIn())
			client = mDMSocialServices.getClient();

		boolean bLocalModified = false;
		
		//	Must sync local versions only...
		AchievementProgress localProgress = mLocalAchievements.get( achievementID );
		AchievementProgress progress = mAchievements.get( achievementID );
		if( localProgress == null ) {
			localProgress = new AchievementProgress();
			mLocalAchievements.put( achievementID, localProgress );
			bLocalModified = true;	//	Safe to say we've modified the local achievements...
		}
		if( progress == null ) {
			// With no server data yet, a 100-step incremental placeholder is used, so
			// percentComplete maps directly to steps.
			progress = new AchievementProgress();
			progress.mCurrentStep = 0;
			progress.mTotalStep = 100;
			progress.mType = Achievement.TYPE_INCREMENTAL;
			mAchievements.put( achievementID, progress );
		}
			
		//	If different type, step or total then revert the local one to the received version
		if( ( localProgress.mType != progress.mType ) ||									//	Type
			( localProgress.mCurrentStep != progress.mCurrentStep ) ||
			( localProgress.mTotalStep != progress.mTotalStep ) ) {			//	Target
			localProgress.mType = progress.mType;
			localProgress.mCurrentStep = progress.mCurrentStep;
			localProgress.mTotalStep = progress.mTotalStep;
			bLocalModified = true;	//	Safe to say we've modified the local achievements...
		}

		if( localProgress.mCurrentStep != localProgress.mTotalStep )
		{
			if( client != null )
				Games.Achievements.unlockImmediate( client, achievementID);
			// Both maps are marked complete whether or not a client was available. The local copy
			// is then pushed again by the next load callback.
			localProgress.mCurrentStep = progress.mCurrentStep = localProgress.mTotalStep;
			bLocalModified = true;	//	Safe to say we've modified the local achievements...
		}
		
		if( bLocalModified )
			//	Keep local achievements
			saveLocalAchievements();
	}
	
	//	Sets an achievement to a particular target
	@Override
	public void	setAchievementProgress( String achievementID, int percentComplete )
	{
		//	Attempt to make the remote call
		GoogleApiClient	client = null;
        if(mDMSocialServices.isScoringSignedIn())
			client = mDMSocialServices.getClient();

		boolean bLocalModified = false;
		
		//	Must sync local versions only...
		AchievementProgress localProgress = mLocalAchievements.get( achievementID );
		AchievementProgress progress = mAchievements.get( achievementID );
		if( localProgress == null ) {
			localProgress = new AchievementProgress();
			mLocalAchievements.put( achievementID, localProgress );
			bLocalModified = true;	//	Safe to say we've modified the local achievements...
		}
		if( progress == null ) {
			// With no server data yet, saved local progress stands in for it. Without any, a
			// 100-step incremental placeholder is used, so percentComplete maps directly to steps.
			progress = new AchievementProgress();
			progress.mCurrentStep = bLocalModified ? 0 : localProgress.mCurrentStep;
			progress.mTotalStep = bLocalModified ? 100 : localProgress.mTotalStep;
			progress.mType = bLocalModified ? Achievement.TYPE_INCREMENTAL : localProgress.mType;
			mAchievements.put( achievementID, progress );
		}
			
		//	If different type, step or total then revert the local one to the received version
		if( ( localProgress.mType != progress.mType ) ||									//	Type
			( localProgress.mCurrentStep != progress.mCurrentStep ) ||
			( localProgress.mTotalStep != progress.mTotalStep ) ) {			//	Target
			localProgress.mType = progress.mType;
			localProgress.mCurrentStep = progress.mCurrentStep;
			localProgress.mTotalStep = progress.mTotalStep;
			bLocalModified = true;	//	Safe to say we've modified the local achievements...
		}

		//	Standard achievements only unlock at full progress
		if( localProgress.mType == Achievement.TYPE_STANDARD )
		{			
			// A standard achievement ignores any value below 100, so partial progress is never
			// stored for it.
			if( percentComplete >= 100 )
			{
				if( client != null )
					Games.Achievements.unlockImmediate( client, achievementID);
				localProgress.mCurrentStep = progress.mCurrentStep = localProgress.mTotalStep;
				bLocalModified = true;	//	Safe to say we've modified the local achievements...
			}
		//	Increments
		} else {
			//	Need to work out step delta from google data as it may not have 0 base
			int stepCount = ( ( localProgress.mTotalStep * percentComplete ) / 100 ) - localProgress.mCurrentStep;
			// A zero or negative delta is ignored, so this call never lowers progress.
			if( stepCount > 0 )
			{
				//	Only update remote data
				if( client != null )
					Games.Achievements.incrementImmediate( client, achievementID, stepCount );
				// Both copies are clamped to the total so that a request above 100 percent cannot
				// push the stored steps past it.
				localProgress.mCurrentStep = progress.mCurrentStep = Math.min( localProgress.mCurrentStep + stepCount, localProgress.mTotalStep );
				bLocalModified = true;	//	Safe to say we've modified the local achievements...
			}
		}
			
		if( bLocalModified )
			//	Keep local achievements
			saveLocalAchievements();
	}
	
	@Override
	public void syncAchievements()
	{
        GoogleApiClient	client = mDMSocialServices.getClient();
		if( client != null ) {
			// The true argument forces a reload from the server instead of using cached
			// achievement data.
			PendingResult<Achievements.LoadAchievementsResult> achievements = Games.Achievements.load( client, true );
			achievements.setResultCallback(mLoadAchievements);
		}
	}
	
	@Override
	public void	showLeaderboards()
	{
		if( mDMSocialServices.isScoringSignedIn() ) {
			GoogleApiClient	client = mDMSocialServices.getClient();
			if( client != null ) {
		        Intent v = Games.Leaderboards.getAllLeaderboardsIntent(client);
		        if( v != null )
		        	DCCore.getInstance().getActivity().startActivityForResult( v, 9002 );
			}
		}
	}

	@Override
	public void	showLeaderboard( String leaderboardID )
	{
        if(mDMSocialServices.isScoringSignedIn()) {
            GoogleApiClient	client = mDMSocialServices.getClient();
			if( client != null ) {
				Intent v = Games.Leaderboards.getLeaderboardIntent( client, leaderboardID);
				if( v != null )
					DCCore.getInstance().getActivity().startActivityForResult( v, 9002 );
			}
		}
	}

	@Override
	public long	getLeaderboardRank( String leaderboardID )
	{
		LeaderboardRank rank = mLeaderboards.get( leaderboardID );
		if( rank != null )
		{
			return rank.mRank;
		}
        
		// Unknown leaderboards report -1, which matches the "no rank" value used in
		// LeaderboardRank.
		return -1;
	}
	
	@Override
	public long	getLeaderboardScore( String leaderboardID )
	{
		LeaderboardRank rank = mLeaderboards.get( leaderboardID );
		if( rank != null )
		{
			return rank.mScore;
		}
		else {
            Long localScore = mLocalLeaderboards.get(leaderboardID);
            // Before any server data has arrived, the locally stored best score is returned, or 0
            // if there is none.
            return ( localScore!= null ) ? localScore.longValue() : 0l;
        }
	}
			
	@Override
	public void submitLeaderboardScore( final String leaderboardID, final long score )
	{
        //	Change local score
        Long localScore = mLocalLeaderboards.get(leaderboardID);
        // Only a higher score replaces the stored one, but the submission below is always sent.
        if( ( localScore == null ) || ( score > localScore ) ) {
            mLocalLeaderboards.put(leaderboardID, score );
            saveLocalLeaderboardScores();
        }

        if(mDMSocialServices.isScoringSignedIn()) {
            GoogleApiClient	client = mDMSocialServices.getClient();
			if( client != null ) {
	        	PendingResult<Leaderboards.SubmitScoreResult> scores = 
	        			Games.Leaderboards.submitScoreImmediate(client, leaderboardID, score );
	        	scores.setResultCallback(mSubmitScore);
	        }
        }
	}
	
	@Override
	public void getLeaderboardTable(
		final String leaderboardID,
		final int callbackId,
		final int startIndex,
		final int maxResults)
	{
		if(mDMSocialServices.isScoringSignedIn()) {
            GoogleApiClient	client = mDMSocialServices.getClient();
			if( client != null ) {
				// The request is capped at 25 entries, so the native callback may receive fewer
				// rows than maxResults.
				final int numResults = Math.min(maxResults, 25);
				
		        PendingResult<Leaderboards.LoadScoresResult> scores = 
	            		Games.Leaderboards.loadTopScores(client,
	            				leaderboardID,
	            				LeaderboardVariant.TIME_SPAN_ALL_TIME,
	            				LeaderboardVariant.COLLECTION_PUBLIC,
	            				numResults );	//	Load top scores
	            	
	            scores.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
	    		    @Override
	    		    public void onResult( final Leaderboards.LoadScoresResult result ) {
	    		        if( result.getStatus().isSuccess() ) {
	    		        	final LeaderboardScoreBuffer buffer 	= result.getScores();
	    		        	
	    		            final int count = buffer.getCount();
	    		            final String[]	outDisplayName = new String[count];
	    		            final long[]	outRank = new long[count];
	    		            final long[]	outScore = new long[count];
	    	
	    		            // loop over all the top scores
	    		            for(int i = 0; i < count; ++i) {
	    		            	LeaderboardScore score = buffer.get(i);
	    	
	    		                // store off the top score data for calling back with later
	    		                outDisplayName[i] = score.getScoreHolderDisplayName();
	    		                outRank[i] = score.getRank();
	    		                outScore[i] = score.getRawScore();
	    		            }
	    		            buffer.release();
	    	
	    		            // The arrays are index-aligned: entry i of each array describes the
	    		            // same score.
	    		            nativeLeaderboardTableCallback(callbackId, outDisplayName, outRank, outScore );
	    		        }
	    		        else
	    		        // if the async call to fetch the top scores failed, call back with null to trigger a UI error
	    		            nativeLeaderboardTableCallback(callbackId, null, null, null);
	    		       
	    		    }
	    		});
			}
		}
	}
	
	@Override
	public void syncScores()
	{
        GoogleApiClient	client = mDMSocialServices.getClient();
		if( client != null ) {
			//	Request all the data so we can find our local scores on there
			PendingResult<Leaderboards.LeaderboardMetadataResult> metadata = Games.Leaderboards.loadLeaderboardMetadata(client, true );
			metadata.setResultCallback(mLoadLeaderboardMetadata);				
		}
	}
	
	private void	loadLocalAchievements() {
        // The map is reset first, so a missing or unreadable file leaves an empty map, because the
        // empty catch swallows the error.
        mLocalAchievements = new HashMap<String,AchievementProgress>();
        FileInputStream file = null;
        try
        {
            // The file name depends on the player ID at the time of the call. In the constructor
            // this may differ from the ID after sign-in.
            String filename = LOCAL_ACHIEVEMENT_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID();
            file = DCCore.getInstance().getApplication().openFileInput( filename );

            ObjectInputStream input = new ObjectInputStream(file);
            mLocalAchievements = (HashMap<String,AchievementProgress>) input.readObject();
            
            input.close();
            file.close();
        }
        catch (Exception e) {
        }
        finally {
            // Also closed when reading throws
            try { file.close(); } catch(Exception e) {}
        }
    }
    	
    private void	saveLocalAchievements() {
        try
        {
            String filename = LOCAL_ACHIEVEMENT_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID();
            // Private mode replaces the whole file each save. Write errors are dropped silently.
            FileOutputStream file = DCCore.getInstance().getApplication().openFileOutput(filename, Context.MODE_PRIVATE );
            
            ObjectOutputStream output = new ObjectOutputStream(file);
            output.writeObject(mLocalAchievements);
            
            output.close();
            file.close();
        }
        catch(Exception e) {
        }
    }
    
    private void	loadLocalLeaderboardScores() {
        // The map is reset first, so a missing or unreadable file leaves an empty map, because the
        // empty catch swallows the error.
        mLocalLeaderboards = new HashMap<String,Long>();
        FileInputStream file = null;
        try
        {
            String filename = LOCAL_LEADERBOARD_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID();
            file = DCCore.getInstance().getApplication().openFileInput( filename );

            ObjectInputStream input = new ObjectInputStream(file);
            mLocalLeaderboards = (HashMap<String,Long>) input.readObject();
            
            input.close();
            file.close();
        }
        catch (Exception e) {
        }
        finally {
            // Also closed when reading throws
            try { file.close(); } catch(Exception e) {}
        }
    }
    
    private void	saveLocalLeaderboardScores() {
        try
        {
            String filename = LOCAL_LEADERBOARD_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID();
            // Private mode replaces the whole file each save. Write errors are dropped silently.
            FileOutputStream file = DCCore.getInstance().getApplication().openFileOutput(filename, Context.MODE_PRIVATE );
            
            ObjectOutputStream output = new ObjectOutputStream(file);
            output.writeObject(mLocalLeaderboards);
            
            output.close();
            file.close();
        }
        catch(Exception e) {
        }
    }
}
