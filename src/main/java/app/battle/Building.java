/*
 * Models one structure on a TileGrid: its anchor tile (col, row) is the bottom-right corner, and
 * the footprint reaches width-1 tiles left and height-1 tiles up. It holds health, energy,
 * cooldown, tenant buildings in garrison slots, skills, and two queues of landing effects and
 * flying shots stored as int arrays. Each tick, update() advances both queues; landed effects call
 * applyDamage or updateDecay, and landed shots damage units. applyAura rebuilds the milestone
 * adjacency bonuses that getStat reads. load and save use one fixed field order, and restoreLinks
 * must run after load, once game.items is rebuilt, to turn stored unit indices back into
 * references.
 */
package app.battle;

import app.game.Item;
import app.game.Energy;
import app.game.Milestone;
import app.scene.BattleScreen2;
import game2.Game;
import ralrarex.android.graphics.vector.Vector3;
import ralrarex.android.geom.Collision;
import ralrarex.android.math.Interpolation;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Building 
{
    /**
     * Shared game singleton, fetched by init the first time any instance is constructed; all
     * global lists (items, units, energies, sprites, milestones) are read through it.
     */
    private static Game game = null;
    
    /**
     * Global switch read only by die(): when false, the completion message is not shown, but the
     * rest of the finish work still runs.
     */
    public static boolean showNotice = true;
    
    
    
    public boolean locked;
    public boolean selected;
    
    public int mode = 0;
    
    
    
    
    public int rank;
    
    /**
     * Lowered by applyDamage and reset to the type's maximum by damageEnergy. save writes it as a
     * 16-bit short, so only values from -32768 to 32767 come back the same after a save and load.
     */
    public long health;
    public long maxHealth;
    
    /**
     * Selects which set of frame parts getParts/getPart return for this building. Garrison tenants
     * made by addGarrison get 4, or 7 for slot kinds 2 and 4.
     */
    private int level;
    
    /**
     * Set to 20 on every applyDamage call and reduced by one on each update tick, so it stays
     * above zero for 20 ticks after a hit.
     */
    public int ammoCount;
    /**
     * Kept at or below getStat(8). damageEnergy drains it, and when it reaches zero the building
     * is marked dead and the value is refilled.
     */
    public int energy;
    public int sellValue;
    public int freezeTime;
    
    /**
     * True only for tenant instances built by addGarrison. These live in a host's garrison array,
     * not in the board's buildings list.
     */
    public boolean garrisoned;
    /**
     * One slot for each frame part of kind 1–4 at the current level; null means an empty slot.
     * sumBonus adds up the bonusValues of the tenants' types.
     */
    public Building[] garrison;
    
    
    /**
     * Energy being channelled. startSummon sets it and updateDecay clears it when the type-4
     * effect timer runs out; getTimer reports nothing while it is null.
     */
    public Energy summon;
    
    
    /**
     * Clamped to 0..getStat(7) by tickCooldown, and refilled to getStat(7) by update once the last
     * shot of a volley resolves.
     */
    public long cooldown;
    /**
     * Time gathered by advanceCycle; it goes back to 0 on the call that crosses the type's
     * spanSeconds.
     */
    public long elapsed;
    
    
    /**
     * Anchor tile. die, remove and damageEnergy walk the footprint as (col - j, row - i) for j
     * below the width and i below the height.
     */
    public int col;
    public int row;
    /**
     * Reset to -1 whenever the type or level changes, or a non-null target is set.
     */
    public int lastIndex;
    
    // target
    public Unit target;
    /**
     * Aim in degrees. It is updated on each tick while a kind-56 shot is charging, and addShot
     * copies it into element 9 of each new shot.
     */
    public int angle;
    /**
     * Unit indices read by load and used by restoreLinks, which then sets this to null.
     */
    private int[] savedIds;
    /**
     * Index into game.items of the saved target, read by load; -1 stands for no target.
     */
    private int savedTarget;
    public Vector<Unit> linked;
    
    
    /**
     * Tick counter that update raises only while isUnderConstruction() is false; it wraps modulo
     * Integer.MAX_VALUE.
     */
    public int age;
    
    
    /**
     * Entries of {milestone index, match count}, rebuilt from scratch by applyAura. getStat scales
     * each entry's percentage by its count.
     */
    public Vector<int[]> attackBonuses;
    /**
     * Countdown entries. The finders below treat phase 1 as active and phase 0 as idle.
     */
    public Vector<Countdown> skills;
    
    
    // events
    public Vector<int[]> pendingEffects;
    /**
     * Same layout as the effects, plus the target unit id at index 8 and the aim angle at index 9.
     */
    public Vector<int[]> pendingShots;
    /**
     * Set to 16 by damageEnergy on a hit that leaves energy above zero, and reduced by one on each
     * update tick.
     */
    public int hitFlash;
    
    
    /**
     * Definition looked up from game.units. It is null when the index was -1 or out of range, and
     * getStat, getName and getTypeId guard against that.
     */
    private app.game.Building type;
    public boolean dead;
    public TileGrid board;
    
    
    
    /**
     * Creates a building with no board. The board must be assigned before setIndex, load or any
     * tile lookup, as addGarrison does right after construction.
     */
    public Building()
    {
        init( null, 0, 0 );
    }
    public Building( TileGrid map, int col, int row )
    {
        init( map, col, row );
    }
    /**
     * Strips a unit of its orders, queue and target and sets status 0, then lets it pick a new
     * target or go idle. With idle set it also starts a 600-tick homeTimer. Morale is restored to
     * the default speed and the unit's effect list is emptied. clearLinks calls this for each unit
     * it releases.
     */
    public static void clearUnit( Unit unit, boolean idle )
    {
        unit.clearOrders();
        unit.clearQueue();
        unit.target = null;
        unit.setStatus( 0 );
        if ( !unit.seekNextTarget() )
            unit.resetAndIdle();
        if ( idle )
            unit.homeTimer = 600;
        unit.morale = Unit.getDefaultSpeed();
        
        if ( unit.effects != null )
            unit.effects.removeAllElements();
    }
    
    
    private void init( TileGrid map, int col, int row )
    {
        // Loaded lazily here, so no static setup order is needed before the first building is
        // made.
        if ( game == null ) game = Game.getInstance();
        
        
        this.board = map;
        this.col = col;
        this.row = row;
        // An empty array, not null, so sumBonus and save work on a building that has no slots.
        this.garrison = new Building[0];
        
        this.linked = new Vector();
        this.skills = new Vector();
        
        this.pendingEffects = new Vector();
        this.pendingShots   = new Vector();
        this.attackBonuses = new Vector();
        
        // The type is still null at this point, so getStat returns 0 and energy starts at 0. die,
        // addGarrison, removeGarrison or damageEnergy fill it later.
        this.energy = getMaxEnergy();
    }
    /**
     * Drops every pending effect whose kind equals the argument. It walks backwards so removing an
     * element does not skip the next one.
     */
    private void removeEffects( int index )
    {
        for ( int i = this.pendingEffects.size() - 1; i >= 0; i-- )
        {
            if ( this.pendingEffects.elementAt(i)[0] == index )
                this.pendingEffects.removeElementAt(i);
        }
    }
    
    
    
    
    /**
     * Takes the type's {stat index, value} pairs and writes each stat's live getStat result into
     * element 1. That result includes aura and garrison bonuses, not just the base value.
     */
    public final int[][] getSlotValues()
    {
        int[][] bonuses = this.type.listBonuses();
        for ( int i = 0; i < bonuses.length; i++ )
            bonuses[i][1] = getStat(bonuses[i][0]);
        return bonuses;
    }
    
    
    
    // summons
    public final boolean hasSummon()
    {
        return findSummon( ) != null;
    }
    /**
     * Returns the first side-2 unit in game.items whose target is this building. It returns null
     * without scanning when there is no player.
     */
    public final Unit findSummon()
    {
        if ( game.player != null )
        {
            for ( int i = 0; i < game.items.size(); i++ )
            {
                Unit unit = game.items.elementAt(i);
                if ( unit.side == 2 && unit.target == this )
                    return unit;
            }
        }
        return null;
    }
    
    
    
    // targeting 
    public final int getRange()
    {
        // Base range from the type plus garrison bonus index 3. autoSummon uses the result as the
        // largest number of skills this building may hold.
        return this.type.ration + sumBonus( 3 );
    }
    /**
     * Collects side-2 units that are visible and whose action is neither 14 nor 20, and whose cell
     * lies inside the type's reach region around the anchor tile, bounds included. Units standing
     * on this building's own tiles are left out.
     */
    public final Vector<Unit> findTargets()
    {
        app.game.Building building = this.type;
        
        // bounds
        Tile tile = getTile();
        int col = tile.tileX;
        int row = tile.tileY;
        
        // The region is read as {minCol, minRow, maxCol, maxRow} and compared with the unit's
        // {col, row} cell.
        int[] region = Game.computeClipBounds( this.board, col, row, building.reach, building );
        Vector result = new Vector();
        for ( int i = 0; i < game.items.size(); i++ )
        {
            Unit unit = game.items.elementAt(i);
            if ( unit.side != 2 ) continue;
            if ( !unit.isVisibleNow() ) continue;
            if ( unit.action == 14 ) continue;
            if ( unit.action == 20 ) continue;
            
            int[] cell = this.board.toCell(unit.posX, unit.posY);
            if ( cell[0] < region[0] ) continue;
            if ( cell[0] > region[2] ) continue;
            if ( cell[1] < region[1] ) continue;
            if ( cell[1] > region[3] ) continue;
            if ( this.board.tiles[cell[1]][cell[0]].getBuilding() == this )
                continue;
            result.addElement(unit);
        }
        return result;
    }
    /**
     * Damage stage from percent lost divided by 34: 0–33% gives 0, 34–67% gives 1, 68% and above
     * gives 2, and a dead building gives 3. Example: maxHealth 200 and health 80 give 120*100/200
     * = 60, and 60/34 = 1.
     */
    public final int getStage()
    {
        if ( this.dead ) return 3;
        int stage = (int) ( ( this.maxHealth - this.health ) * 100 / this.maxHealth ) / 34;
        if ( stage > 2 ) stage = 2;
        return stage;
    }
    /**
     * Aims from the pivot in frame part (0,3) and compares against a point 7 px below it. The
     * atan2 result in degrees lies in -180..180, so the % 360 leaves it unchanged. The shot's
     * stored start angle, this angle and the shot's elapsed tick go to
     * Interpolation.interpolateInt to give the angle drawn on this tick.
     */
    public final int getAimAngle( int targetX, int targetY, int time, int tick )
    {
        Tile tile = getTile();
        int[] frame = game.buildingLayer.frames[ this.type.maxCount ].getPart(0,3);
        
        float aimX = tile.pixelX + frame[6];
        int aimY = tile.pixelY + frame[7];
        
        int axis = (int) ( Math.toDegrees( Math.atan2( (float) targetY - ( aimY + 7 ), targetX - aimX ) ) % 360.0 );
        
        int shift = Interpolation.interpolateInt( time, axis, 16, tick, 80 );
        return shift;
    }
    
    
    

    
    // attributes
    public final void setIndex( int index )
    {
        // Changes the type only; the current level is kept.
        setTypeAndLevel(index,this.level);
    }
    /**
     * Looks up the definition; -1 or an index past game.units gives null. It does nothing when
     * both type and level are unchanged. When something changes and the board is shown, it reads
     * board.hidden, so the board must already be set.
     */
    public final void setTypeAndLevel( int index, int level ) 
    {
        app.game.Building building = null;
        if ( index != -1 && index < game.units.length )
            building = game.units[index];
        if ( building != this.type || level != this.level )
        {
            this.type = building;
            this.level = level;
            // A new type or level invalidates the cached index.
            this.lastIndex = -1;
            
            
            building = Game.nonNullOrNull(building);
            if ( building != null && building.hasFlag( 1024 ) )
            {
                int garrisonSize = 0;
                // For types with flag 1024, the garrison is sized to the number of frame parts of
                // kind 1–4 at this level. The new array drops any tenants held before.
                int[][] framesData = game.buildingLayer.frames[ this.type.maxCount ].getParts(this.level);
                for ( int i = 0; i< framesData.length; i++ )
                {
                    int[] frameData = framesData[i];
                    if ( frameData[1]==1||frameData[1]==2||frameData[1]==3||frameData[1]==4)
                        garrisonSize++;
                }
                this.garrison = new Building[garrisonSize];
            }
            
            
            // Redraws only for a board that is both shown and not hidden; changes on a background
            // board are not drawn here.
            if ( !this.board.hidden && this.board.shown )
            {
                game.controller.refresh();
                this.board.refresh();
            }
        }
    }
    
    
    
    
    // effects
    public final void addEffect( int kind, int amount, int startX, int startY, int delay )
    {  
        // The effect lands 30 px right of the anchor tile's x. Its y is the tile y minus 48, plus
        // 12 for style-1 types. Example: pixelY 200 with style 1 gives 12 + 200 - 48 = 164. update
        // starts counting elapsed only after the delay reaches 0.
        Tile tile = getTile();
        int offset = ( this.type.style == 1 ) ? 12 : 0;
        int totalOffset = offset + ( tile.pixelY - 29 - 19 );
        int[] effectEntry = new int[]
        {
            kind,      // kind
            0,         // elapsed
            delay,     // delay
            amount,    // amount
            startX,    // start x
            startY,    // start y
            tile.pixelX + 30,   // target x
            totalOffset, // target y
        };
        this.pendingEffects.add(effectEntry);
        
    }
    public final void addShot( int kind, int unitId, int damage, int targetX, int targetY, int delay )
    {  
        // Shots leave from the third-to-last frame part of the type's frame set. Types with key 55
        // and 184 also add a launch sprite or a burst at that point. update resolves the shot
        // after 40 ticks, or 20 for kind 56.
        Tile tile = getTile();
        app.game.Building building = this.type;
        
        // frame
        int[] frame = game.buildingLayer.frames[ building.maxCount ].getPart(0,game.buildingLayer.frames[ building.maxCount ].getFrameCount()-3);
        int startX = tile.pixelX + frame[6];
        int startY = tile.pixelY + frame[7]; 
        
        
        if ( building.key == 55 )
            game.addSprite(game.sprites, 97, startX, startY, 20 );  
        
        
        if ( building.key == 184 )
            Game.addBurst(game.sprites, startX, startY);
        
        int[] effectEntry = new int[]
        {
            kind,      // kind
            0,         // elapsed
            delay,     // delay
            damage,    // damage
            startX,    // start x
            startY,    // start y
            targetX,   // target x
            targetY,   // target y
            unitId,    // target unit
            angle,
        };
        this.pendingShots.add(effectEntry);
    }
    
    
    
    // life
    public final void updateDecay(long damage)
    {
        // Advances the timer of every type-4 energy effect this building owns by the given amount.
        // It then checks whether a timer went from positive to zero or below on this call. On that
        // transition it frees the summon, may spawn a finish effect, releases units that were
        // targeting this building, and raises event 3 once.
        Tile tile = getTile();
        TileGrid map = this.board;
        
        
        // The -1 starting values mean no type-4 effect was found, so the expiry branch below
        // cannot run. If there are several such effects, the values come from the last one the
        // loop visits.
        long timePrev = -1;
        long timeCurrent = -1;
        for ( int i = map.effects.size() - 1; i >= 0; i-- )
        {
            Effect effect = map.effects.elementAt(i);
            if ( effect.owner == this )
            {
                if ( effect.targetIndex != -1 )
                {
                    if ( game.energies[effect.targetIndex].type == 4 )
                    {
                        timePrev = effect.remainingTime;
                        effect.updateTimer( damage );
                        timeCurrent = effect.remainingTime;
                    }
                }
            }
        }
        // Fires only on the call that crosses zero. Example: 30 remaining and an amount of 50 give
        // prev 30 and current -20, so it fires; on the next call prev is -20 and it does not fire
        // again.
        if ( timePrev > 0 && timeCurrent <= 0 )
        {
            this.summon = null;
            // When this building still owns a type-3 energy effect, the kind-2 finish effect at
            // frame set 2, part 10, is not spawned.
            boolean skip = false;
            for ( int j = map.effects.size() - 1; j >= 0; j-- )
            {
                Effect effect = map.effects.elementAt(j);
                if ( effect.owner == this )
                {
                    if ( effect.targetIndex != -1 )
                    {
                        if ( game.energies[effect.targetIndex].type == 3 )
                        {
                            skip = true;
                            break;
                        }
                    }
                }
            }
            
            
            if ( !skip )
            {
                int[] frame = game.buildingLayer.frames[ 2 ].getPart(0,10);
                map.spawnEffect( 2, this, 1, 
                    tile.pixelX+frame[6], 
                    tile.pixelY+frame[7] );
            }
            for ( int i = 0; i < game.items.size(); i++ )
            {
                Unit unit = game.items.elementAt(i);
                if ( unit.target == this )
                {
                    unit.clearOrders();
                    unit.clearQueue();
                    unit.releaseTarget();
                    // All released units lose their orders and target, but only units not on side
                    // 2 also have their status reset to 0.
                    if ( unit.side != 2 ) unit.setStatus( 0 );
                }
                
            }
            
            if ( !game.hasEvent(3) )
                game.addEvent(3, null, null );
            
        }
        
    }
    
    
    
    // garrison
    public final void addGarrison( app.game.Building tenant, int slot )
    {
        // Finds the frame part for garrison slot number slot by counting only parts of kind 1–4.
        // Kinds 2 and 4 raise the tenant's elevation from 4 to 7. slot must be below that count
        // (the garrison length); otherwise slotIndex stays -1 and the drawing step below indexes
        // framesData with it.
        int index = 0;
        int slotIndex = -1;
        int elevation = 4;
        
        
        int[][] framesData = game.buildingLayer.frames[ this.type.maxCount ].getParts(this.level);
        for ( int i = 0; i< framesData.length; i++ )
        {
            int[] frameData = framesData[i];
            if ( frameData[1]==1||frameData[1]==2||frameData[1]==3||frameData[1]==4)
            {
                if ( index == slot )
                {
                    if ( frameData[1]==2||frameData[1]==4) elevation += 3;
                    slotIndex = i;
                }
                
                index++;
            }
        }
        
        
    
        // Placing a tenant on the current page raises its type's tier counter.
        if ( this.board == game.mapData.getCurrentPage() )
            tenant.tier = Game.min( tenant.tier + 1, Integer.MAX_VALUE );
        
    
        // The board is set before setIndex because setTypeAndLevel reads board.hidden when the
        // type changes.
        Building building = new Building();
        building.board = this.board;
        building.garrisoned = true;
        building.setIndex( tenant.key );
        if ( building.level != elevation )
            game.controller.refresh();
        building.level = elevation;
        this.garrison[slot] = building;
        
            
        // Drawing, stat logs and energy refresh happen only for a board that is not hidden. On a
        // hidden board the tenant is stored and nothing else changes.
        if ( !this.board.hidden )
        {
            int tx = (getTile().pixelX) + framesData[slotIndex][6] + 20;
            int ty = (getTile().pixelY) + framesData[slotIndex][7];

            Game.addFlash(
                        game.sprites, 
                        getTile().pixelX, 
                        getTile().pixelY, 
                        this.type.width(), 
                        this.type.height() );

            game.addSprite(game.sprites, 25, tx, ty, 10 );  
            Game.addSparkle(game.sprites, tx, ty );

            // stat
            int baseY = game.assets.sprites[25].getSize()[3] + 10;

            int loop = 0;
            for ( int i = 0; i < 5; i++ )
            {
                int amount = tenant.bonusAt(i);
                if ( amount > 0 )
                {
                    int[] pixelXY = getTile().center();

                    Game.addCounter(
                        game.sprites, 
                        pixelXY[0], 
                        pixelXY[1]-15-30+18,  
                        i, 
                        amount, 30*loop+10+baseY );
                    loop++;
                }
            }
            // Garrison bonus counters start below the stat counters. Example: baseY 50 with two
            // stat counters (loop = 2) gives 50 + (30*3 + 10) = 150.
            int bonusY = baseY + ( 30 * ( loop + 1 ) + 10 ); 

            // bonus
            boolean burst = false;
            for ( int i = 0; i < tenant.bonusValues.length; i++ )
            {
                int amount = tenant.bonusValues[i];
                if ( amount > 0 )
                {
                    int[] pixelXY = getTile().getAnchorPosition();
                    Game.addCounterAt(
                        game.sprites, 
                        pixelXY[0], 
                        (pixelXY[1]-15),  
                        i, 
                        amount, bonusY+10 );
                    if ( !burst )
                    {
                        Game.addBurstAt( game.sprites, pixelXY[0], pixelXY[1]-15, bonusY );
                        burst = true;
                    }
                }
            }
            
            
            // update
            if ( game.player == null ) 
                this.energy = getStat( 8 );
            else
                this.energy = Game.min( this.energy, getStat( 8 ) );
            
            int[] log = null;
            // Every log row from this placement shares one id, taken as eventCounter + 1 wrapped
            // at Integer.MAX_VALUE.
            int id = ( Game.eventCounter + 1 ) % Integer.MAX_VALUE;
            

            // Each positive stat 0–4 of the new tenant adds a row {id, 0, stat index, value} at
            // the front of damageLog, so the newest rows come first. removeGarrison writes the
            // same rows with negated values.
            if ( building.getStat( 0 ) > 0 )
                log = new int[]{ id, 0, 0, building.getStat( 0 ) };
            if ( log != null )
                game.damageLog.insertElementAt( log, 0 );

            log = null;
            if ( building.getStat( 1 ) > 0 )
                log = new int[]{ id, 0, 1, building.getStat( 1 ) };
            if ( log != null )
                game.damageLog.insertElementAt( log, 0 );

            log = null;
            if ( building.getStat( 2 ) > 0 )
                log = new int[]{ id, 0, 2, building.getStat( 2 ) };
            if ( log != null )
                game.damageLog.insertElementAt( log, 0 );

            log = null;
            if ( building.getStat( 3 ) > 0 )
                log = new int[]{ id, 0, 3, building.getStat( 3 ) };
            if ( log != null )
                game.damageLog.insertElementAt( log, 0 );

            log = null;
            if ( building.getStat( 4 ) > 0 )
                log = new int[]{ id, 0, 4, building.getStat( 4 ) };
            if ( log != null )
                game.damageLog.insertElementAt( log, 0 );
        }
    }
    
    
    
    // combat
    // building aura
    public final void applyAura( Building building, boolean notify )
    {
        app.game.Building owner = null;
        Vector<Building> zone = findNeighbors( 1 );
        for ( int i = 0; i < zone.size(); i++ )
        {
            Building adjacentBlock = zone.elementAt(i);
           
            // clear old
            adjacentBlock.attackBonuses.removeAllElements();
            
            Vector<Building> unitsAdjacent = adjacentBlock.findNeighbors( 1 );
            
            int baseY = game.assets.sprites[25].getSize()[3] + 5;
            
            
            
            // adjacency bonus
            for ( int j = 0; j < unitsAdjacent.size(); j++ )
            {
                Building adjacentUnit = unitsAdjacent.elementAt(j);
                int bottom = 0;
                // Pairing is skipped against the building itself, since findNeighbors can return
                // the caller, and on boards whose config has flag 4.
                if ( adjacentBlock != adjacentUnit && !adjacentBlock.board.config.hasFlag( 4 ) )
                {
                    // matching composition
                    app.game.Building object = adjacentBlock.type;
                    int shown = 0;
                    for ( int k = 0; k < game.milestones.length; k++ )
                    {
                        if ( game.milestones[k] == null ) continue;
                        int stat = -1;
                        for ( int l = 0; l < game.milestones[k].targets.length; l++ )
                        {
                            // Target kind 0 matches by type key; kind 1 matches when the type's
                            // areaMask has bit (1 << value) set.
                            if ( game.milestones[k].targets[l][0] == 0 )
                            {
                                if ( game.milestones[k].targets[l][1] == object.key )
                                {
                                    stat = l;
                                    break;
                                }
                            }
                            else if ( game.milestones[k].targets[l][0] == 1 )
                            {
                                if ( BitFlags.has( object.areaMask, 0x1<<(game.milestones[k].targets[l][1] ) ) )
                                {
                                    stat = l;
                                    break;
                                }
                            }
                        }
                        if ( stat != -1 )
                        {
                            app.game.Building tenant = adjacentUnit.type;
                            // The other half of the pair is the entry that did not match: index 1
                            // when index 0 matched, otherwise index 0.
                            int a = ( stat == 0 ) ? 1 : 0;
                            boolean found = false;
                            if ( game.milestones[k].targets[a][0] == 0 && game.milestones[k].targets[a][1] == tenant.key )
                                found = true;
                            if ( game.milestones[k].targets[a][0] == 1
                                && BitFlags.has( tenant.areaMask, 0x1<<(game.milestones[k].targets[a][1] ) ) )
                                found = true;
                            if ( found )
                            {
                                game.milestones[k].markDone();

                                
                                // queue bonus
                                int[] effect = null;
                                boolean append = true;
                                // A milestone already listed has its count raised, so two matching
                                // neighbours give count 2, and getStat then applies the percentage
                                // twice.
                                for ( int c = 0; c < adjacentBlock.attackBonuses.size(); c++ )
                                {
                                    effect = adjacentBlock.attackBonuses.elementAt(c);
                                    if ( effect[0] == k )
                                    {
                                        effect[1]++;
                                        append = false;
                                        break;
                                    }
                                }
                                if ( append )
                                    adjacentBlock.attackBonuses.addElement( new int[]{ k, 1 } );
                                
                                
                                // Icons are drawn only when notify is set and the changed building
                                // is one side of the pair, so the surrounding rebuild stays
                                // silent.
                                if ( notify && ( adjacentUnit == building || adjacentBlock == building ) )
                                {
                                    Tile tile = adjacentBlock.getTile();
                                    

                                    int dx = (tile.pixelX) + 30;
                                    int dy = (tile.pixelY) + 15 - 20;
                                    // Types with flag 32768 place their icons at the tile centre,
                                    // 45 px up, instead of the fixed offset from the tile corner.
                                    if ( object.hasFlag( 32768 ) )
                                    {
                                        int[] pixelXY2 = tile.center();
                                        dx = pixelXY2[0];
                                        dy = pixelXY2[1] - 15 - 30;
                                    }
                                    
                                    
                                    // Only one ring (sprite kind 20) is kept per building cell.
                                    // When one is already there, its element 5 is raised by 30
                                    // instead of adding a second ring.
                                    int[] sprite = null;
                                    boolean skipR = false;
                                    for ( int c = 0; c < game.sprites.size(); c++ )
                                    {
                                        sprite = game.sprites.elementAt(c);
                                        if ( sprite[0] == 20 && sprite[6] == adjacentBlock.col && sprite[7] == adjacentBlock.row )
                                        {
                                            skipR = true;
                                            break;
                                        }
                                    }
                                    if ( !skipR )
                                        Game.addRing( game.sprites, dx, dy, 
                                            adjacentBlock.col, adjacentBlock.row, baseY );
                                    else
                                        sprite[5] += 30;
                                    
                                    
                                    
                                    // show counter
                                    int gain = object.bonusAt( game.milestones[k].mode ) * game.milestones[k].threshold / 100;
                                    if ( gain <= 0 ) gain = 1;
                                    Game.addCounter( game.sprites, dx, dy+18, game.milestones[k].mode, gain, 30*shown+10+baseY );
                                    shown++;
                                    
                                    
                                    // Moves the next pair's counters below the ones already drawn
                                    // for this building.
                                    bottom = shown + 30 + 10 + baseY; 

                                    if ( !game.hasEvent(38) )
                                        game.addEvent(38, null, null );
                                    
                                }
                            }
                        }
                    }
                }
                if ( bottom > baseY )
                    baseY = bottom;
  
            }
            
            
            // bg bonus
            owner = adjacentBlock.type;
            // Background check: only types at least 4 wide, probing the tile 4 cells away along
            // each entry of neighborOffsets and skipping probes outside the grid.
            if ( owner != null && owner.width() >= 4 )
            {
                int shown = 0;
                for ( int j = 0; j < Game.neighborOffsets.length; j++ )
                {
                    // subgrid
                    int nsCol = adjacentBlock.col + Game.neighborOffsets[j][0]*4;
                    int nsRow = adjacentBlock.row + Game.neighborOffsets[j][1]*4;
                    if ( !adjacentBlock.board.inBounds( nsCol, nsRow ) ) continue;

                    Tile tile = adjacentBlock.board.tiles[nsRow][nsCol];
                    // Only a tile with top terrain can complete a milestone pair; that terrain
                    // definition acts as the neighbour.
                    app.game.Building highObject = tile.getTopTerrain();
                    if ( highObject == null ) continue;



                    // bonus
                    for ( int k = 0; k < game.milestones.length; k++ )
                    {
                        if ( game.milestones[k] == null ) continue;
                        int stat = -1;
                        for ( int l = 0; l < game.milestones[k].targets.length; l++ )
                        {
                            if ( game.milestones[k].targets[l][0] == 0 )
                            {
                                if ( game.milestones[k].targets[l][1] == owner.key )
                                {
                                    stat = l;
                                    break;
                                }
                            }
                            else if ( game.milestones[k].targets[l][0] == 1 )
                            {
                                if ( BitFlags.has( owner.areaMask, 0x1<<(game.milestones[k].targets[l][1] ) ) )
                                {
                                    stat = l;
                                    break;
                                }
                            }
                        }
                        if ( stat != -1 )
                        {
                            int a = ( stat == 0 ) ? 1 : 0;
                            boolean found = false;
                            if ( game.milestones[k].targets[a][0] == 0 && game.milestones[k].targets[a][1] == highObject.key )
                                found = true;
                            if ( game.milestones[k].targets[a][0] == 1
                                && BitFlags.has( highObject.areaMask, 0x1<<(game.milestones[k].targets[a][1] ) ) )
                                found = true;
                            if ( found )
                            {
                                game.milestones[k].markDone();

                                // queue bonus
                                int[] effect = null;
                                boolean append = true;
                                for ( int c = 0; c < adjacentBlock.attackBonuses.size(); c++ )
                                {
                                    effect = adjacentBlock.attackBonuses.elementAt(c);
                                    if ( effect[0] == k )
                                    {
                                        effect[1]++;
                                        append = false;
                                        break;
                                    }
                                }
                                if ( append )
                                    adjacentBlock.attackBonuses.addElement( new int[]{ k, 1 } );

                                

                                // show icons
                                if ( notify )
                                {
                                    Tile pos = adjacentBlock.getTile();
                                    
                                    int dx = (pos.pixelX) + 30;
                                    int dy = (pos.pixelY) + 15 - 20;
                                    if ( owner.hasFlag( 32768 ) )
                                    {
                                        int[] pixelXY2 = pos.center();
                                        dx = pixelXY2[0];
                                        dy = pixelXY2[1] - 15 - 30;
                                    }
                                    int[] sprite = null;
                                    boolean skipR = false;
                                    for ( int c = 0; c < game.sprites.size(); c++ )
                                    {
                                        sprite = game.sprites.elementAt(c);
                                        if ( sprite[0] == 20 && sprite[6] == adjacentBlock.col && sprite[7] == adjacentBlock.row )
                                        {
                                            skipR = true;
                                            break;
                                        }
                                    }
                                    
                                    if ( !skipR )
                                        Game.addRing( game.sprites, dx, dy, 
                                            adjacentBlock.col, adjacentBlock.row, baseY );
                                    else
                                        sprite[5] += 30;
                                    
                                    // show counter
                                    int gain = owner.bonusAt( game.milestones[k].mode ) * game.milestones[k].threshold / 100;
                                    if ( gain <= 0 ) gain = 1;
                                    Game.addCounter( game.sprites, dx, dy+18, game.milestones[k].mode, gain, 30*shown+10+baseY );
                                    shown++;
                                    
                                    // Unlike the adjacency pass, each counter drawn here moves the
                                    // next one further down by the running count plus 40.
                                    baseY += shown + 30 + 10; 

                                    if ( !game.hasEvent(38) )
                                        game.addEvent(38, null, null );
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    
    

    
    
    public final void setSelected( boolean selected )
    {
        this.selected = selected;
    }
    /**
     * Setting a unit resets lastIndex; clearing the target with null leaves it unchanged.
     */
    public final void setTarget( Unit unit )
    {
        this.target = unit;
        if( unit != null )
            this.lastIndex = -1;
    }
    
    
    // life
    public final void load( InputStream in )
    {
        int typeIndex = DataIO.readShort( in );
        
        // Single bytes are signed in Java, so a level, col, row or count above 127 comes back
        // negative.
        level = DataIO.readBytes( in, 1 )[0];
                
        rank = DataIO.readInt( in );
        
        health = DataIO.readShort( in );
        maxHealth = DataIO.readShort( in );
        
        col = DataIO.readBytes( in, 1 )[0];
        row = DataIO.readBytes( in, 1 )[0];
        
        byte[] linkBuffer = DataIO.readBytes( in, 1 );
        int linkCount = linkBuffer[0];

        // Applying the type here may trigger a redraw. Any garrison array it builds is replaced by
        // the one read from the stream below.
        setTypeAndLevel(typeIndex,level);
        
        
        // A negative link count is read as an empty list.
        if ( linkCount >= 0 )
        {
            savedIds = new int[linkCount];
            for ( int i = 0; i < savedIds.length; i++ )
            {
                int id = DataIO.readShort( in );
                savedIds[i] = id;
            }
        }
        else savedIds = new int[0];
        
        
        cooldown = DataIO.readLong( in );
        savedTarget = DataIO.readShort( in );
        angle = DataIO.readInt( in );
        
        byte[] skillBuffer = DataIO.readBytes( in, 1 );
        for ( int i = 0; i < skillBuffer[0]; i++ )
        {
            Countdown skill = new Countdown();
            skill.page = this.board;
            skill.slot = DataIO.readInt( in );
            skill.step = DataIO.readInt( in );
            skill.phase = DataIO.readInt( in );
            skill.timer = DataIO.readLong( in );
            int focusIndex = DataIO.readInt( in );
            // The focused cell is an index into this board's buildings list, so that list must
            // already be in its saved order.
            if ( focusIndex != -1 ) skill.cell = skill.page.buildings.elementAt(focusIndex);
            skill.repeatCount = DataIO.readInt( in );
            skills.addElement(skill);
        }
        
        
        int id = DataIO.readShort( in );
        // The summon is stored as an index into game.energies, with -1 for none.
        if ( id != -1 ) this.summon = game.energies[id];

        
        byte[] garrisonBuffer = DataIO.readBytes( in, 1 );
        // Each saved tenant is re-placed through addGarrison. On a visible board this replays its
        // sprites and log rows and changes energy, so energy is read only after this loop so the
        // stored value wins.
        garrison = new Building[garrisonBuffer[0]];
        for ( int i = 0; i < garrisonBuffer[0]; i++ )
        {
            int garrisonIndex = DataIO.readShort( in );
            if ( garrisonIndex != -1 )
            {
                
                this.addGarrison(
                    game.units[ 
                        garrisonIndex
                    ],
                    i
                    );
            }
        }
        
        
        energy = DataIO.readInt( in );
        elapsed = DataIO.readLong( in );
        freezeTime = DataIO.readShort( in );
        sellValue = DataIO.readShort( in );
        
        lastIndex = DataIO.readShort( in );
        
        int length = 0;
        int[] entry = null;
        
        // Shots are stored as a count, then for each shot a one-byte length followed by that many
        // ints, which allows entries of different lengths.
        int shotsCount = DataIO.readShort( in );
        // shots
        for ( int i = 0; i < shotsCount; i++ )
        {
            length = DataIO.readBytes( in, 1 )[0];
            entry = new int[length];
            for ( int j = 0; j < length; j++ )
                entry[j] = DataIO.readInt( in );
            this.pendingShots.addElement( entry );
        }
        
        
        hitFlash = DataIO.readInt( in );
        ammoCount = DataIO.readInt( in );
        age = DataIO.readInt( in );
        this.dead = DataIO.readBoolean( in );
        this.locked = DataIO.readBoolean( in );
    }
    
    
    /**
     * Writes the exact layout that load reads, in the same order.
     */
    public final void save( OutputStream out ) throws IOException
    {
        // Type key as a short, with -1 when there is no type; load passes it back to
        // setTypeAndLevel.
        DataIO.writeShort( out, this.type != null ? (short)this.type.key : (short) -1 );
        out.write( (byte) level );
        
        DataIO.writeInt( out, rank );
        
        DataIO.writeShort( out, (short) health );
        DataIO.writeShort( out, (short) maxHealth );
        
        out.write( (byte) col );
        out.write( (byte) row );
        
        out.write( (byte) linked.size() );
        for ( int i = 0; i < linked.size(); i++ )
        {
            Unit unit = linked.elementAt(i);
            // Units are stored by their position in game.items. A unit missing from that list is
            // written as -1, which restoreLinks skips.
            DataIO.writeShort( out, (short) game.items.indexOf(unit));
        }
        
        
        DataIO.writeLong( out, cooldown );
        // The target is written as its index in game.items, so a target not in that list is
        // written as -1.
        DataIO.writeShort( out, (short) game.items.indexOf(this.target) );
        DataIO.writeInt( out, angle );
        
        out.write( (byte) skills.size() );
        for ( int i = 0; i < skills.size(); i++ )
        {
            Countdown skill = skills.elementAt(i);
            DataIO.writeInt( out, skill.slot );
            DataIO.writeInt( out, skill.step );
            DataIO.writeInt( out, skill.phase );
            DataIO.writeLong( out, skill.timer );
            // A skill's focused cell is written as its index in its own board's buildings list,
            // with -1 for none.
            DataIO.writeInt( out, skill.cell!=null ? skill.cell.board.buildings.indexOf(skill.cell) : -1 );
            DataIO.writeInt( out, skill.repeatCount );
        }
        
        
        DataIO.writeShort( out, summon != null ? (short)summon.key : (short) -1 );
        
        
        
        out.write( (byte) garrison.length );
        for ( int i = 0; i < garrison.length; i++ )
        {
            // Tenants are saved only as type ids; load rebuilds each one with addGarrison.
            DataIO.writeShort( out, garrison[i] != null ? (short) garrison[i].getTypeId() : (short) -1 );
        }
        
        DataIO.writeInt( out, energy);
        DataIO.writeLong( out, elapsed );
        
        
        DataIO.writeShort( out, (short) freezeTime );
        DataIO.writeShort( out, (short) sellValue );
        
        DataIO.writeShort( out, (short) lastIndex );
        
        
        DataIO.writeShort( out, (short) pendingShots.size() );
        for ( int i = 0; i < pendingShots.size(); i++ )
        {
            int[] entry = pendingShots.elementAt(i);
            out.write( (byte) entry.length );
            for ( int j = 0; j < entry.length; j++ )
            {
                DataIO.writeInt( out, entry[j] );
            }
        }
        
        
        DataIO.writeInt( out, hitFlash );
        DataIO.writeInt( out, ammoCount );
        DataIO.writeInt( out, age );
        
        DataIO.writeBoolean( out, dead );
        DataIO.writeBoolean( out, locked );
    }
    
    

    
    
    
    // remove
    public final void remove( boolean impact )
    {
        // The type must be non-null here, because its width and height drive the tile loop.
        app.game.Building building = this.type;
        
        // effects
        for ( int i = this.board.effects.size() - 1; i >= 0; i-- )
        {
            Effect effect = this.board.effects.elementAt(i);
            
            if ( effect.owner == this )
            {
                // Effects in state 4, the ones startSummon creates, are deleted. Other owned
                // effects stay on the board but lose their owner.
                if ( effect.state == 4 )
                    this.board.effects.removeElement(effect);
                effect.owner = null;
            }
        }
        
        
        // free linked
        this.clearLinks( false );
        if ( this.target != null )
            this.setTarget(null);
        this.linked.removeAllElements();
        
        
        // clear tile
        for ( int i = 0 ; i < building.height(); i++)
        {
            for ( int j = 0; j < building.width(); j++ )
            {
                int realColumn = this.col - j;
                int realRow = this.row - i;

                // Releases every footprint tile, reaching left and up from the anchor; the impact
                // flag is passed on to each tile.
                this.board.tiles[ realRow ][ realColumn ].releaseTerrain(impact);
            }
        }
        
        
        // remove object
        this.board.buildings.removeElement(this);
        
        if ( !this.board.hidden && this.board.shown )
        {
            this.board.refresh();
            game.controller.refresh();
        }
        
    }
    

    
    
    
    public final int[] findHitSlot( int x, int y, int diameter )
    {
        // Hit-tests the mouse against the garrison slots of rows-16 types and returns {slot
        // number, elevation 4 or 7, frame part index, flip 1 for kinds 3 and 4}. It returns null
        // for other types or when nothing is hit. A third argument other than -1 indexes
        // game.units; that entry's flags 67108864 and 134217728 rule out the right-side (3, 4) or
        // left-side (1, 2) slots.
        int[] hit = null;
        
        
        // worker slot
        app.game.Building building = this.type;
        
        
        if ( building.rows != 16 ) return null;
        int index = 0;
        int[][] framesData = game.buildingLayer.frames[ building.maxCount ].getParts(this.level);
        Vector3 mouse = new Vector3();
        Vector3 a = new Vector3();
        Vector3 b = new Vector3();
        Vector3 c = new Vector3();
        // The screen point goes into the x–z plane with y set to 0, so Collision.intersects
        // compares 2D positions.
        mouse.set( x, 0.0F, y );
  
        
        for ( int i = 0; i < framesData.length; i++ )
        {
            int[] frameData = framesData[i];
            
            
            // block type
            if ( frameData[1]==1||frameData[1]==2||frameData[1]==3||frameData[1]==4)
            {
                // slots excluded for this type
                if ( diameter != -1 && game.units[diameter] != null  )
                {
                    if ( game.units[diameter].hasFlag( 67108864 ) )
                    {
                        // Skipped slots still advance the slot number, so the returned number
                        // matches the garrison array index.
                        if ( frameData[1]==3||frameData[1]==4) { index++; continue; }
                    }
                    if ( game.units[diameter].hasFlag( 134217728 ) )    
                    {
                        if ( frameData[1]==1||frameData[1]==2) { index++; continue; }
                    }
                }
            
                int yOffset = 4;
                if ( frameData[1]==2||frameData[1]==4) yOffset = 7;
                
                int ax = getTile().pixelX + frameData[6]; 
                int ay = getTile().pixelY + frameData[7];
                boolean flip = ( frameData[1]==3||frameData[1]==4);
                
                // Each slot is a diamond 40 px wide and 20 px tall, tested as two triangles that
                // share the left and right corners at ay + 10. The apex is at ay for the upper
                // triangle and at ay + 20 for the lower one.
                a.set( ax, 0.0F, ay + 10 );
                b.set( ax + 20, 0.0F, ay );
                c.set( ax + 40, 0.0F, ay + 10 );
                
                if ( Collision.intersects( mouse, a, b, c ) ) 
                return new int[]{
                    index,
                    yOffset,
                    i,
                    flip ? 1 : 0
                };
                ay += 20;
                
                b.set( ax + 20, 0.0F, ay );
                if ( Collision.intersects( mouse, a, b, c ) ) 
                return new int[]{
                    index,
                    yOffset,
                    i,
                    flip ? 1 : 0
                };
                
                index++;
            }
        }
        
        return hit;
        
    }
    
    
    
    // garrison
    public final void removeGarrison( int slot )
    {
        // The slot must hold a tenant, because its stats are read below. Energy is recomputed
        // after the slot is emptied, so getStat(8) no longer includes that tenant's index-5
        // garrison bonus.
        Building tenant = garrison[slot];
        garrison[slot] = null;
        
        if ( game.player == null ) 
            energy = getStat( 8 );
        else 
            energy = Game.min( energy, getStat( 8 ) );
        
        
        // Removes the on-screen counters for stats 0 to 4 that addGarrison may have shown.
        game.clearCounter( 0 );
        game.clearCounter( 1 );
        game.clearCounter( 2 );
        game.clearCounter( 3 );
        game.clearCounter( 4 );
       
        
        // update
        int[] log = null;
        int id = ( Game.eventCounter + 1 ) % Integer.MAX_VALUE;


        // Writes the same log rows addGarrison wrote, with negated values, so the log records the
        // stats being taken away.
        if ( tenant.getStat( 0 ) > 0 )
            log = new int[]{ id, 0, 0, -tenant.getStat( 0 ) };
        if ( log != null )
            game.damageLog.insertElementAt( log, 0 );

        log = null;
        if ( tenant.getStat( 1 ) > 0 )
            log = new int[]{ id, 0, 1, -tenant.getStat( 1 ) };
        if ( log != null )
            game.damageLog.insertElementAt( log, 0 );

        log = null;
        if ( tenant.getStat( 2 ) > 0 )
            log = new int[]{ id, 0, 2, -tenant.getStat( 2 ) };
        if ( log != null )
            game.damageLog.insertElementAt( log, 0 );

        log = null;
        if ( tenant.getStat( 3 ) > 0 )
            log = new int[]{ id, 0, 3, -tenant.getStat( 3 ) };
        if ( log != null )
            game.damageLog.insertElementAt( log, 0 );

        log = null;
        if ( tenant.getStat( 4 ) > 0 )
            log = new int[]{ id, 0, 4, -tenant.getStat( 4 ) };
        if ( log != null )
            game.damageLog.insertElementAt( log, 0 );
    }  
    
    
    
    
    // combat
    public final void clearLinks( boolean disband )
    {
        // Releases units in three passes: linked units that are not on sides 2 or 3, not typeId 19
        // and not in action 1; any unit on this board standing on one of this building's tiles;
        // and the target when its action is 4. disband is passed to clearUnit as the idle flag.
        // The linked list itself is left as it is; remove() empties it separately.
        for ( int i = this.linked.size() - 1; i >= 0; i-- )
        {
            Unit gotten = this.linked.elementAt(i);
            if ( gotten.side != 2 
                && gotten.side != 3
                && gotten.typeId != 19 && gotten.action != 1 )
            {
                clearUnit( gotten, disband );
            }
        }
        for ( int i = game.items.size() - 1; i >= 0; i-- )
        {
            Unit unit = game.items.elementAt(i);
            // Units with tileCol -1 are not on a tile and are skipped before the tile lookup.
            if ( unit.map != this.board ||
                unit.tileCol == - 1 ) continue;

            Tile tile = this.board.tiles[unit.tileRow][unit.tileCol];

            
            if ( this == tile.getBuilding() )
                clearUnit( unit, disband );
        }
        
        
        if( this.target != null && this.target.action == 4 )
        {
            clearUnit( ( this.target ), disband );
        }
    }
    
    
    public final boolean update( )
    {
        // Runs once per game tick and returns the value of fire, which starts false. Order:
        // counters, skill repeat counts, landing effects, flying shots, cooldown refill, then
        // purging effects that no longer apply.
        boolean fire = false;
        // A building whose anchor is off the grid does nothing, which keeps getTile from indexing
        // outside the tile array.
        if ( !this.board.inBounds( this.col, this.row ) )
            return false;
        
        
        
        Tile tile = getTile();
        
        
        
        if ( this.hitFlash > 0 ) this.hitFlash--;
        if ( this.ammoCount > 0 ) this.ammoCount--;
        
        
        if ( !isUnderConstruction() ) 
        this.age = ( this.age + 1 ) % Integer.MAX_VALUE;
        
        
        for ( int i = 0; i < this.skills.size(); i++ )
        {
            Countdown skill = this.skills.elementAt(i);
            if ( skill.repeatCount > 0 )
                skill.repeatCount--;
        }
        
        
        // advance effects
        for ( int i = this.pendingEffects.size() - 1; i >= 0; i-- )
        {
            // Re-checks the index in case the list shrank during an earlier step of this loop.
            if ( i >= this.pendingEffects.size() ) continue;
            int[] entry = this.pendingEffects.elementAt(i);
            
            // An entry's delay counts down first; elapsed rises only after that. At elapsed 20 the
            // entry lands once, and it is removed at 23, which leaves three frames for
            // getShakeOffset. Example: with delay 5 it lands on tick 25 and is removed on tick 28.
            if ( entry[2] > 0 ) entry[2]--;
            else 
            {
                entry[1]++;
            
                if ( entry[1] ==  20 )
                {
                    // Kind 0 damages health through applyDamage; every other kind advances energy
                    // timers through updateDecay.
                    if ( entry[0] == 0 )
                        applyDamage( (long) entry[3] );
                    else
                        updateDecay( (long) entry[3] );
                }
                else if ( entry[1] >= 20 + 3 )
                {
                    this.pendingEffects.removeElementAt(i);
                }
            }
        }
        
        
        
        // advance shots
        boolean activeShots = false; 
        // Any queued shot forces a redraw and marks this tick's volley as active for the cooldown
        // refill below.
        if ( this.pendingShots.size() > 0 )
        {
            game.controller.refresh();
            activeShots = true;
        }
        for ( int i = this.pendingShots.size() - 1; i >= 0; i-- )
        {
            if ( i >= this.pendingShots.size() ) continue;
            int[] entry = this.pendingShots.elementAt(i);
            if ( entry[2] > 0 ) entry[2]--;
            else 
            {
                entry[1]++;
                // Shots resolve after 40 ticks. Kind-56 cannon shots resolve after 20 and re-aim
                // the barrel on each tick while charging.
                int duration = 40;
                if ( entry[0] == 56 )
                {
                    duration = 20;
                    this.angle = this.getAimAngle( entry[6], entry[7], entry[9], entry[1] );
                }
            
                if ( entry[1] >= duration )
                {
                    // Muzzle flash: the distance between frame parts 3 (pivot) and 4 (muzzle)
                    // gives the barrel length. Sprite 101 is placed at the pivot plus that length
                    // along the current angle; for example, length 10 at angle 0 puts it 10 px
                    // right of the pivot.
                    if ( entry[0] == 56 )
                    {
                        // project ball from the barrel
                        int[] frame = game.buildingLayer.frames[ this.type.maxCount ].getPart(0,3);
                        float cannonPosX = tile.pixelX + frame[6];
                        float cannonPosY = frame[7] + tile.pixelY;
                        
                        int[] muzzle = game.buildingLayer.frames[ this.type.maxCount ].getPart(0,4);
                        float targetPosX = tile.pixelX + muzzle[6];
                        float targetPosY = muzzle[7] + tile.pixelY;
                        
                        double length = Math.sqrt( (targetPosY - cannonPosY)*(targetPosY - cannonPosY) + (targetPosX - cannonPosX)*(targetPosX - cannonPosX ) );
                        
                        double modelX = Math.cos( Math.toRadians( this.angle ) ) * length;
                        double modelY = length * Math.sin( Math.toRadians( this.angle ) );
                        
                        game.addSprite( game.sprites, 101, (int) ( modelX + cannonPosX ), (int) ( modelY + cannonPosY ) , 0 );
                    
                    }
                    game.addSprite(game.sprites, 96, entry[6], entry[7], 0 );
                
                    
                    // fire 
                    Unit unit = game.findUnitById(entry[8]);
                    if ( unit != null )
                    {
                        Game.addIcon(game.sprites, entry[6], entry[7], entry[3], 21, 0 );
                        
                        
                         boolean firstHit = false;
                         boolean killed = true; 
                         // The full damage is applied to every combatant of the unit that still
                         // has hp. The message is shown once, for the first one hit. Each
                         // combatant brought to zero enters mode 6 and gives a score point. killed
                         // stays true only when no hit combatant is left with hp.
                         for ( int n = 0; n < unit.skills.size(); n++ )
                         {
                             Combatant skill = unit.skills.elementAt(n);
                             if ( skill.getHp() > 0 )
                             {
                                  skill.takeDamage(entry[3]);
                                  if ( !firstHit )
                                  {
                                       // Message template with the damage amount put in place of
                                       // <0>.
                                       String message = StringUtil.format("\u70ae\u51fb\u9020\u6210 <0>\u7684\u4f24\u5bb3\uff01", String.valueOf(entry[3]));
                                       board.showMessage( message, unit );
                                       firstHit = true;             
                                  }
                                  // check death
                                  if ( skill.getHp() > 0 )
                                  {
                                      killed = false;
                                  }
                                  else
                                  {
                                     skill.enterMode( 6 ); 
                                     if ( game.player != null )
                                         game.player.score++;
                                  }
                             }
                         }
                         // When every combatant fell, a player with perk 2 revives each fallen
                         // combatant that has status flag 4096 and does not yet have 2048. Setting
                         // 2048 limits this to once. The revived one gets full hp, status 19, mode
                         // 0 and a fresh position, and the unit no longer counts as killed.
                         if ( killed )
                         {
                             for ( int i1 = 0; i1 < unit.skills.size(); i1++ )
                             {
                                Combatant skill = unit.skills.elementAt(i1);
                                if ( skill.getHp() <= 0 && game.player != null && game.player.hasPerk(2)
                                    && BitUtil.hasFlag( skill.state.statusFlags, 4096 )
                                    && !BitUtil.hasFlag( skill.state.statusFlags, 2048 ) )
                                {
                                    // Raises the first equipment slot's position by the player
                                    // bonus, capped at 500.
                                    skill.state.equipSlots[0].position = Game.min( skill.state.equipSlots[0].position + game.player.bonus, 500 );
                                    // only once
                                    skill.state.statusFlags = BitUtil.setBit( skill.state.statusFlags, 2048 );
                                    skill.state.setStatus( 19 );
                                    skill.enterMode( 0 );
                                    skill.setHp( skill.getMaxHp( ) );
                                    float ax = BattleManager.getSlotCoords(0, 1)[0];
                                    float ay = BattleScreen2.viewHeight-218+180;
                                    
                                    skill.x = ax;
                                    skill.y = ay;
                                    int count = skill.getJobRows( );
                                    int delayUnits = 5;
                                    // Combatants with two or more job rows are shifted 37 px left
                                    // and 22 px down and get a levelOverride of 300; all others
                                    // get 500.
                                    if ( count >= 2 ) delayUnits = 3;
                                    if ( count >= 2 )
                                    {
                                        skill.x -= 37.0F;
                                        skill.y += 22.0F;
                                    }
                                   
                                    skill.x += (float) skill.state.equipSlots[ 0 ].level.offsetX;
                                    skill.y += (float) skill.state.equipSlots[ 0 ].level.offsetY;
                                    skill.status = BitUtil.setBit( skill.status, 8192 );
                                    skill.levelOverride = delayUnits * 100;
                                    killed = false;
                                }
                            }
                         }
                         
                         // On a kill the player advances if the unit has flag 4096, and the unit
                         // is stripped of orders and set to status 14. A sound and a sprite on its
                         // cell follow, and event 69 is queued once.
                         if ( killed )
                         {
                             if ( BitUtil.hasFlag( unit.statusFlags, 4096 ) && game.player != null )
                                 game.player.advance();
                             unit.clearOrders();
                             unit.releaseTarget();
                             unit.clearQueue();
                             unit.setStatus( 14 );

                             unit.queueSound( 24, false );
                             int[] cell = unit.map.toCell( unit.posX, unit.posY );
                            
                             game.addSprite(unit.effects, 5, unit.map.tiles[cell[1]][cell[0]].pixelX, unit.map.tiles[cell[1]][cell[0]].pixelY, 0 );
                        
                             if( !game.hasEvent( 69 ) ) 
                                 game.addEvent( 69, null, null );
                        }
                    }
                    this.pendingShots.removeElementAt(i);
                }
            }
        }
        // The cooldown refills only when this tick began with shots queued, the cooldown was
        // already 0, and every shot has now resolved.
        if ( activeShots && this.cooldown == 0 && this.pendingShots.size() == 0 )
        this.cooldown = getStat( 7 );
    
    
        // getTimer returns -2 when there is no summon or no running type-4 timer, so pending
        // kind-1 effects are dropped in those cases as well as after the timer expires.
        if( getTimer() < 0 )
        {
          removeEffects( 1 );
        }
        // Health below zero drops pending kind-0 damage effects.
        if( this.health < 0 )
        {
          removeEffects( 0 );
        }
        
        if ( this.health > 0 && !this.dead )
        {
            int stage = getStage();
            
            if ( this.health == 0 ) 
            {
                die();
                fire = true;
                game.controller.refresh();
            }
            else if ( stage != getStage() )
                game.controller.refresh();
        }
        
        return fire;
    }
    
    
    
    public final boolean applyDamage( long value )
    {
        // Does nothing once health is exactly 0 or the building is dead, and then returns false.
        // Otherwise it subtracts the value, refreshes the view when the damage stage changes, and
        // sets ammoCount to 20. Example: maxHealth 300 going from 200 to 190 moves the stage from
        // 0 (33/34) to 1 (36/34), so the view is refreshed.
        boolean fire = false;
        if ( this.health != 0 && !this.dead )
        {
            int stage = getStage();
            
            this.health -= value;
            // At zero or below: die() runs, the anchor tile is released, and the method returns
            // true.
            if ( this.health <= 0 ) 
            {
                die();
                fire = true;
                this.board.releaseTile(col, row);
                game.controller.refresh();
            }
            else if ( stage != getStage() )
                game.controller.refresh();
            this.ammoCount = 20;
        }
        return fire;
    }
    
    
    public final void autoSummon()
    {
        // Option 43 set to 0 or option 30 set to 1 turns the automatic behaviour off entirely.
        if ( game.options.values[43] == 0
            || game.options.values[30] == 1 ) return;
        if ( this.isUnderConstruction() || this.dead )
            return;
        
        
        app.game.Building object = this.type;
        // Rows-4 types summon. They sort the items in buildingList that have an energy, positive
        // health and an energy category equal to the type's prereq, then start a summon with the
        // first item and call damage(1) on it. Nothing happens while a type-4 timer runs or a
        // summon is already set.
        if ( object.rows == 4 )
        {
            if ( !this.canSummon() ) 
                return;
            if ( this.summon != null )
                return;
        
            
            
            Vector affixes = new Vector();
            // Option 31 picks the order: 0 sorts by energy rank ascending, 1 by rank descending, 2
            // by item health descending. The insertion uses strict comparisons, so equal values
            // keep buildingList order. Any other option value leaves the list empty, and nothing
            // is summoned.
            if ( game.options.values[31] == 0 )
            {
                for ( int i = 0; i < game.buildingList.length; i++ )
                {
                    if ( game.buildingList[i] == null ) continue;
                    if ( game.buildingList[i].energyIndex == -1 ) continue;
                    if ( game.buildingList[i].getHealth() <= 0 ) continue;
                    Energy current = game.energies[game.buildingList[i].energyIndex];
                    // match requirement
                    if ( current.category != object.prereq ) continue;
                    boolean inserted = false;
                    for ( int j = 0; j < affixes.size(); j++ )
                    {
                        Item candidate = (Item) affixes.elementAt(j);
                        if ( current.rank < game.energies[candidate.energyIndex].rank )
                        {
                            affixes.insertElementAt( game.buildingList[i], j );
                            inserted = true;
                            break;
                        }
                    }
                    if ( !inserted )
                        affixes.addElement( game.buildingList[i] );
                }
            }
            else if ( game.options.values[31] == 1 )
            {
                for ( int i = 0; i < game.buildingList.length; i++ )
                {
                    if ( game.buildingList[i] == null ) continue;
                    if ( game.buildingList[i].energyIndex == -1 ) continue;
                    if ( game.buildingList[i].getHealth() <= 0 ) continue;
                    Energy current = game.energies[game.buildingList[i].energyIndex];
                    // match requirement
                    if ( current.category != object.prereq ) continue;
                    boolean inserted = false;
                    for ( int j = 0; j < affixes.size(); j++ )
                    {
                        Item candidate = (Item) affixes.elementAt(j);
                        if ( current.rank > game.energies[candidate.energyIndex].rank )
                        {
                            affixes.insertElementAt( game.buildingList[i], j );
                            inserted = true;
                            break;
                        }
                    }
                    if ( !inserted )
                        affixes.addElement( game.buildingList[i] );
                }
            }
            else if ( game.options.values[31] == 2 )
            {
                for ( int i = 0; i < game.buildingList.length; i++ )
                {
                    if ( game.buildingList[i] == null ) continue;
                    if ( game.buildingList[i].energyIndex == -1 ) continue;
                    if ( game.buildingList[i].getHealth() <= 0 ) continue;
                    if ( game.energies[game.buildingList[i].energyIndex].category != object.prereq ) continue;

                    boolean inserted = false;
                    for ( int j = 0; j < affixes.size(); j++ )
                    {
                        Item candidate = (Item) affixes.elementAt(j);

                        if ( game.buildingList[i].getHealth() > candidate.getHealth() )
                        {
                            affixes.insertElementAt( game.buildingList[i], j );
                            inserted = true;
                            break;
                        }
                    }
                    if ( !inserted )
                        affixes.addElement( game.buildingList[i] );
                }
            }   
            // main
            if ( affixes.size() > 0 )
            {
                Item candidate = (Item) affixes.firstElement();
                startSummon( candidate.energyIndex );
                candidate.damage(1);
            }
            
        }
        
        // skills
        else if ( object.rows == 16 )
        {
            if ( this.target == null ) 
                return;

            int range = getRange();

            if ( this.skills.size() < range )
            {
                // find combos and add them
                Vector prized = new Vector();
                // Option 0 sorts by rank ascending and option 1 by rank descending; in both, equal
                // ranks put the larger count first. Option 2 sorts by count descending only.
                if ( game.options.values[31] == 0 )
                {
                    for ( int i = 0; i < game.energies.length; i++ )
                    {
                        if ( game.energies[i] == null ) continue;
                        if ( game.energies[i].count <= 0 ) continue;
                        if ( !game.energies[i].enabled ) continue;

                        // rank then quantity
                        boolean inserted = false;
                        for ( int j = 0; j < prized.size(); j++ )
                        {
                            Energy candidate = (Energy) prized.elementAt(j);

                            if ( game.energies[i].rank < candidate.rank )
                            {
                                prized.insertElementAt( game.energies[i], j );
                                inserted = true;
                                break;
                            }
                            else if ( game.energies[i].rank == candidate.rank )
                            {
                                if ( game.energies[i].count > candidate.count )
                                {
                                    prized.insertElementAt( game.energies[i], j );
                                    inserted = true;
                                    break;
                                }
                            }
                        }
                        if ( !inserted )
                            prized.addElement( game.energies[i] );
                    }
                }
                else if ( game.options.values[31] == 1 )
                {
                    for ( int i = 0; i < game.energies.length; i++ )
                    {
                        if ( game.energies[i] == null ) continue;
                        if ( game.energies[i].count <= 0 ) continue;
                        if ( !game.energies[i].enabled ) continue;

                        // rank then quantity
                        boolean inserted = false;
                        for ( int j = 0; j < prized.size(); j++ )
                        {
                            Energy candidate = (Energy) prized.elementAt(j);

                            if ( game.energies[i].rank > candidate.rank )
                            {
                                prized.insertElementAt( game.energies[i], j );
                                inserted = true;
                                break;
                            }
                            else if ( game.energies[i].rank == candidate.rank )
                            {
                                if ( game.energies[i].count > candidate.count )
                                {
                                    prized.insertElementAt( game.energies[i], j );
                                    inserted = true;
                                    break;
                                }
                            }
                        }
                        if ( !inserted )
                            prized.addElement( game.energies[i] );
                    }
                } 
                else if ( game.options.values[31] == 2 )
                {
                    for ( int i = 0; i < game.energies.length; i++ )
                    {
                        if ( game.energies[i] == null ) continue;
                        if ( game.energies[i].count <= 0 ) continue;
                        if ( !game.energies[i].enabled ) continue;

                        // quantity
                        boolean inserted = false;
                        for ( int j = 0; j < prized.size(); j++ )
                        {
                            Energy candidate = (Energy) prized.elementAt(j);
                            if ( game.energies[i].count > candidate.count )
                            {
                                prized.insertElementAt( game.energies[i], j );
                                inserted = true;
                                break;
                            }
                        }
                        if ( !inserted )
                            prized.addElement( game.energies[i] );
                    }
                }

                if ( prized.size() > 0 )
                {
                    for ( int i = 0; i < prized.size(); i++ )
                    {
                        Energy reagent = (Energy) prized.elementAt(i);

                        boolean found = false;
                        for ( int j = 0; j < game.combos.length; j++ )
                        {
                            if ( game.combos[j] == null ) continue;
                            if ( game.combos[j].loaded != 1 ) continue;

                            found = false;
                            for ( int k = 0; k < game.combos[j].members.length; k++ )
                            {
                                if ( game.combos[j].members[k] != reagent.key ) continue;

                                // all other members must be available too
                                found = true;

                                for ( int l = 0; l < game.combos[j].members.length; l++ )
                                {
                                    if ( k == l ) continue;

                                    // The other members are checked by membership in the ranked
                                    // list, so each must itself have a positive count and be
                                    // enabled.
                                    if ( !prized.contains( game.energies[ game.combos[j].members[l] ] ) )
                                        found = false;
                                }
                                if ( found ) break;
                            }
                            if ( !found ) continue;


                            Countdown skill = new Countdown( j, this );
                            this.skills.addElement( skill );
                            // Calls add(1) on the Energy of every member of the chosen combo.
                            for ( int m = 0; m < game.combos[j].members.length; m++ )
                            {
                                Energy magic = game.energies[ game.combos[j].members[m] ];
                                magic.add(1);
                            }

                            // Stops at the first combo found, and the outer loop stops too, so a
                            // single call adds one skill.
                            if ( found ) break;
                        }

                        if ( !found ) continue;
                        break;
                    }
                }
            }
        }
    }
    
    
    
    
    // energy targeting
    public final void startSummon( int milestoneId )
    {
        // The argument indexes game.energies and becomes the summon. Four effects are spawned at
        // frame parts 0–3 of the type's slot frame set. Each is set to state 4, which remove()
        // deletes, with a timer of minutes * 60; for example, 5 minutes gives 300.
        Tile tile = getTile();
        app.game.Building building = this.type;

        Energy energyType = this.summon = game.energies[milestoneId];
        for ( int i = 0 ; i < 4; i++ )
        {
            int[] frame = game.buildingLayer.frames[ building.slotAnimIndex ].getPart(0,i);
            Effect effect = this.board.spawnEffect( milestoneId, this, 1, 
                frame[6] + tile.pixelX, 
                tile.pixelY + frame[7] );
            effect.setState(4);
            effect.remainingTime = energyType.minutes * 60;
        }
    }
    
    
    public final void advanceCycle( long value )
    {
        // Runs only for on-grid buildings whose type has spanMinutes above 0 and cycleTime other
        // than -1, and only while the building owns no board effect (isTargeted).
        if ( this.board.inBounds( this.col, this.row ) )
        {
            app.game.Building building = this.type;
            
            if ( building != null 
               && building.spanMinutes > 0  
               && building.cycleTime != -1 
               && !this.isTargeted() )
            {
                long frameA = this.elapsed;
                this.elapsed += value;

                
                // Fires only on the call that crosses spanSeconds from below; time past the span
                // is discarded. Example: span 60, elapsed 55, value 10 gives 65, so an effect
                // spawns and elapsed goes back to 0. An elapsed already at or past the span does
                // not fire.
                if ( frameA < building.spanSeconds() && this.elapsed >= building.spanSeconds() )
                {
                    this.elapsed = 0;
                    
                    int[] xy = this.getTile().anchor(8);
                    
                    this.board.spawnEffect( building.cycleTime, this, building.cycleSeconds(), 
                        xy[0], xy[1]+2 );

                    // While the renderer flag is set, events 35 (cycleTime 0) and 34 (cycleTime 2)
                    // are each raised once, only on the main page and only for types whose rows
                    // are neither 4 nor 16.
                    if ( Game.hasFlagSet( game.renderer ) )
                    {
                        if ( !game.hasEvent(35) && this.board == game.mapData.getMainPage() && building.rows != 4 && building.rows != 16 && building.cycleTime == 0 )
                            game.addEvent(35, null, null );

                        if ( !game.hasEvent(34) && this.board == game.mapData.getMainPage() && building.rows != 4 && building.rows != 16 && building.cycleTime == 2 )
                            game.addEvent(34, null, null );
                    }
                }
            }
        }
        
    }
    
    public final void refreshAura( boolean notify )
    {
        this.applyAura( this, notify );
    }

    /** Rebuilds the adjacency bonuses of this building and its neighbours, without icons. */
    public final void refreshState()
    {
        refreshAura( false );
    }

    /** Has the base scene lay out the map again. */
    public final void refreshView()
    {
        game.controller.refresh();
    }
    
    
    
    
    // resolved type
    /** The same as getStat. */
    public final int getLevel( int index )
    {
        return getStat( index );
    }

    /** The same as getSellValue(). */
    public final int getCost()
    {
        return getSellValue();
    }

    /** The same as getResolvedType(). */
    public final app.game.Building getDefinition()
    {
        return getResolvedType();
    }

    public final app.game.Building getResolvedType()
    {
        return Game.nonNullOrNull(this.type);
    }
    
    
    
    // combat
    public final boolean tickCooldown( long value )
    {
        // Lowers the cooldown and clamps it to 0..getStat(7), returning true once it is at 0.
        // Example: 30 minus 50 clamps to 0, which returns true.
        this.cooldown = Game.clampLong( this.cooldown - value, 0L, this.getStat( 7 ) );
        return this.cooldown <= 0;
    }
    
    // position of an effect along its curve
    public final int[] effectPosition( int index )
    {
        // Places an effect on a quadratic Bezier from its start to its target. The control point
        // is 60 px to the side away from the target horizontally and a third of the way down.
        // Example: start (100,50) and target (200,200) give control (40,100). The curve parameter
        // comes from Interpolation.interpolateInt over the 20-tick flight.
        int[] effect = this.pendingEffects.elementAt(index);
        int[] pos = new int[2];
        int elevation = Interpolation.interpolateInt( 0, 4096, 20, effect[1], -80 );
        
        
        // start
        int x0 = effect[4];
        int y0 = effect[5];
        
        // control point
        int x1 = effect[4] - 60;
        if ( effect[4] >= effect[6] ) x1 = effect[4] + 60;
        
        int y1 = effect[5] + ( effect[7] - effect[5] ) / 3;
        
        // target
        int x2 = effect[6];
        int y2 = effect[7];
        Interpolation.bezierPoint( x0, y0, x1, y1, x2, y2, elevation, pos );
        
        return pos;
    }
    
    
    public final app.game.Building getType()
    {
        return this.type;
    }
    public final void damageEnergy( int value )
    {
        // Clamps energy to 0..getStat(8). At zero the building is marked dead, and energy, health
        // and maxHealth are refilled to the type's values. Every footprint tile is added to
        // tileMarks, linked units are released with homeTimer set, and sound 30 plays. Any other
        // hit sets a 16-tick flash.
        energy = Game.clampInt( energy - value, 0, getStat( 8 ) );
        if ( energy <= 0 )
        {
            
            energy = getStat( 8 );
            health = maxHealth = this.type.maxHealth();
            Tile tile = getTile();
        
            app.game.Building building = this.type;
            for (int e = building.height() - 1; e >= 0; e--)
            {
                for (int f = building.width() - 1; f >= 0; f--)
                {
                    // The footprint is walked from the anchor tile's own tileX/tileY, up and to
                    // the left.
                    Tile seg = this.board.tiles[tile.tileY - e][tile.tileX - f];
                    game.tileMarks.addElement( new int[]{ seg.pixelX, seg.pixelY, 0 } );
                }
            }

            clearLinks(true);
            
            game.playSound(30);
            this.dead = true;
        }
        else
        {
            this.hitFlash = 16;
        }
        
    }







    public final int getTypeId()
    {
        return this.type == null ? -1 : this.type.key;
    }
    
    
    public final int[] shotPosition( int index )
    {
        int[] effect = this.pendingShots.elementAt(index);
        int[] xy = null;
        
        
        // arc
        if ( effect[0] == 55 )
        { 
            // Only kind-55 shots have a drawn arc. They stay hidden (null) for their first 20
            // ticks, then move in a straight line from start to target over the next 20, lifted by
            // Game.easeOut of 240. Example: elapsed 30 gives step 10, half-way along x. Every
            // other kind returns null.
            int elapsed = effect[1] - 20;
            if ( elapsed < 0 )
                return null;

            // start
            int x0 = effect[4];
            int y0 = effect[5];

            // target
            int x2 = effect[6];
            int y2 = effect[7];

            int x = (int) ( ( x2 - x0 ) / 20.0f * elapsed + x0 );
            int y = (int) ( ( y2 - y0 ) / 20.0f * elapsed + y0 - Game.easeOut( 240.0F, 20, elapsed ) );

            xy = new int[] { x, y };
        }
        
        return xy;
    }
    
    
    
    
    
    
    public final int getLevel()
    {
        return this.level;
    }
    public final int getStat( int index )
    {
        // Returns 0 without a type. Otherwise it starts from the type's base value and, for each
        // aura entry whose milestone mode matches the index, adds count * threshold * base / 100,
        // with at least 1 per entry. Index 5 adds garrison bonus 4, and index 8 adds garrison
        // bonus 5 as a percentage, again with at least 1. Example: base 50 and count 2 at
        // threshold 10 give 60; with a bonus-5 total of 20, index 8 gives 72.
        app.game.Building building = this.type;
        if ( building == null ) return 0;
        int base = building.bonusAt( index );
        int size = base;
        
        for ( int i = 0; i < this.attackBonuses.size(); i++ )
        {
            int[] entry = this.attackBonuses.elementAt(i);
            Milestone config = game.milestones[ entry[0] ];
            if ( config.mode != index ) continue;
            int mod = entry[1] * config.threshold * base / 100;
            // The minimum of 1 means a stat with base 0 still gains 1 for each matching entry.
            if ( mod <= 0 ) mod = 1;
            size += mod;
        }
        
        if ( index == 5 )
        {
            size += sumBonus( 4 );
        }
        if ( index == 8 )
        {
            int min = sumBonus( 5 );
            if ( min > 0 )
            {
                int bonus = ( min * size ) / 100;
                if ( bonus <= 0 ) bonus = 1;
                size += bonus;
            }
        }
        return size;
    }
    
    
   
    public final void die()
    {
        // Sets health to 0, applies terrain effects to every footprint tile, and raises the type's
        // tier counter on the current page. On a visible board it then writes stat log rows,
        // rebuilds auras with icons, shows sprites and the completion message, and calls
        // onComplete. On other boards it rebuilds auras silently. Energy is then refilled to the
        // new maximum.
        app.game.Building object = this.type;
        
        
        this.health = 0;
        
        
        if ( object != null )
        {
            for ( int i = 0 ; i < object.height(); i++)
            {
                for ( int j = 0; j < object.width(); j++ )
                {
                    int realColumn = this.col - j;
                    int realRow = this.row - i;

                    this.board.tiles[ realRow ][ realColumn ].applyTerrainEffects( );
                }
            }
            
            if ( this.board == game.mapData.getCurrentPage() )
                object.tier = Game.min( object.tier + 1, Integer.MAX_VALUE );
         
            
            if ( !this.board.hidden && this.board.shown )
            {
                int[] log = null;
                int id = ( Game.eventCounter + 1 ) % Integer.MAX_VALUE;
                
                
                // Writes one row per positive stat 0–4, in the same layout addGarrison uses.
                if ( getStat( 0 ) > 0 )
                    log = new int[]{ id, 0, 0, getStat( 0 ) };
                if ( log != null )
                    game.damageLog.insertElementAt( log, 0 );

                log = null;
                if ( getStat( 1 ) > 0 )
                    log = new int[]{ id, 0, 1, getStat( 1 ) };
                if ( log != null )
                    game.damageLog.insertElementAt( log, 0 );

                log = null;
                if ( getStat( 2 ) > 0 )
                    log = new int[]{ id, 0, 2, getStat( 2 ) };
                if ( log != null )
                    game.damageLog.insertElementAt( log, 0 );

                log = null;
                if ( getStat( 3 ) > 0 )
                    log = new int[]{ id, 0, 3, getStat( 3 ) };
                if ( log != null )
                    game.damageLog.insertElementAt( log, 0 );

                log = null;
                if ( getStat( 4 ) > 0 )
                    log = new int[]{ id, 0, 4, getStat( 4 ) };
                if ( log != null )
                    game.damageLog.insertElementAt( log, 0 );
                
                applyAura( this, true );
                
            }
            else
                applyAura( this, false );
            

            if ( !this.board.hidden && this.board.shown )
            {

                this.board.refresh();
                
                game.controller.refresh();
                
                
                int dx = (getTile().pixelX) + 30;
                int dy = (getTile().pixelY) + 15 - 20;
                
                if ( object.hasFlag( 32768 ) )
                {
                    int[] pixelXY2 = getTile().center();
                    dx = pixelXY2[0];
                    dy = pixelXY2[1] - 15 - 20;
                }
                
                
                game.addSprite(game.sprites, 25, dx, dy, 10 );  
                Game.addSparkle(game.sprites, dx, dy );
                
                
                
                String message;
                
                if ( showNotice )
                {
                    // Message template with the type's name put in place of <0>.
                    message = StringUtil.format("\u300e<0>\u300f \u5b8c\u6210!", object.name);
                    this.board.showMessage( message, 
                    null );
                }

                // Runs only on a visible board, after the message is queued.
                this.board.onComplete();

            }    
            this.energy = getStat( 8 );
        }
    }
    
    
    
    
    
    
    // slot sides
    public final boolean isLeftSlot( int index )
    {
        // For rows-16 types, frame parts of kind 1 or 2 are left-side slots and kinds 3 or 4 are
        // right-side slots. Every other type reports false. The type must be non-null.
        boolean recall = false;
        app.game.Building building = this.type;
        if ( building.rows == 16 )
        {
            int[] data = game.buildingLayer.frames[ building.maxCount ].getPart( this.level, index );
            // block type
            if ( data[1] == 1 || data[1] == 2 )
                recall = true;
        }
        return recall;
    }
    
    
    public final int getSellValue()
    {
        return getResolvedType().sellValue;
    }
    public final boolean isRightSlot( int index )
    {
        boolean recall = false;
        app.game.Building building = this.type;
        if ( building.rows == 16 )
        {
            int[] data = game.buildingLayer.frames[ building.maxCount ].getPart( this.level, index );
            // block type
            if ( data[1] == 3 || data[1] == 4 )
                recall = true;
        }
        return recall;
    }
    
    
  
    
    
    // search
    public final Vector<Building> findNeighbors( int maxDistance )
    {
        // Scans the clip region row by row, skipping cells off the grid, and collects each
        // distinct building that a tile resolves to. The result can include this building itself,
        // which is why applyAura skips pairing a building with itself.
        int[] region = Game.computeClipBounds( this.board, this.col, this.row, maxDistance, this.type );
        Vector neighbors = new Vector();
        
        for ( int i = region[1]; i <= region[3]; i++ )
        {
            for ( int j = region[0]; j <= region[2]; j++ )
            {
                if ( !this.board.inBounds(j,i) )
                    continue;
                
                Tile tile = this.board.tiles[i][j];
                Building building = tile.resolveBuilding();
                if ( building != null )
                {
                    if( !neighbors.contains(building) )
                        neighbors.addElement(building);
                }
                
            }
        }
        return neighbors;
    }
    
   
    
    
    // state
    public final boolean isUnderConstruction()
    {
       // True for any positive health. update counts age, and getTileElevation reads the tile,
       // only while this is false.
       return this.health > 0; 
    }
    
    
    
    
    // sum of garrison bonuses
    public final int sumBonus( int index )
    {
        // Adds up one bonusValues entry across the types of the tenants in the garrison. Empty
        // slots are skipped; an empty garrison gives 0. Example: tenants with 3 and 5 give 8.
        int size = 0;
        
        if ( this.garrison != null )
        {
            for ( int i = 0; i < this.garrison.length; i++ )
            {
                Building garrisonSlot = this.garrison[i];
                if ( garrisonSlot == null ) continue;
                size += garrisonSlot.type.bonusValues[index];
                
            }
        }
        return size;
    }
    
    
    
    
    // restores links after loading
    public final void restoreLinks()
    {
        // Must run after load, once game.items holds the units in saved order. It rebuilds auras
        // silently, resolves the saved unit indices, removes duplicates while keeping first-seen
        // order, and keeps only units standing on the anchor tile whose buildingTypeId matches
        // this type. Because linked is reset first and savedIds is nulled, a second call leaves
        // linked empty.
        this.applyAura( this, false );
        
        this.linked = new Vector();
        
        if ( this.savedIds != null )
        {
            for ( int i = 0; i < this.savedIds.length; i++ )
            {
                int id = this.savedIds[i];
                if ( id == -1 ) continue;
                Unit unit = game.items.elementAt(id);
                
                this.linked.addElement(unit);
               
            }
            if ( this.savedIds.length > 0 )
            {
                Vector accepted = new Vector();
                for ( int i = 0; i < this.linked.size(); i++ )
                {
                    Unit unit = this.linked.elementAt(i);
                    if ( !accepted.contains(unit) )
                        accepted.addElement(unit);
                }

                this.linked.removeAllElements();


                // Walks backwards so removing an element does not skip the next one.
                for ( int i = accepted.size() - 1; i >= 0; i-- )
                {
                    Unit unit = (Unit) accepted.elementAt(i);
                    if (    unit.tileCol != this.col 
                        || unit.tileRow != this.row 
                        || this.getTypeId() != unit.buildingTypeId )
                        accepted.removeElementAt(i);
                }

                this.linked = accepted;
            }
            this.savedIds = null;
            // The target is restored from its saved index, with -1 meaning none.
            if ( this.savedTarget != -1 ) 
                this.target = game.items.elementAt(this.savedTarget);
        }
    }
    
    
    
    
    public final int getTileElevation()
    {
        // Reads the anchor tile's elevation, or 0 while isUnderConstruction() is true.
        return isUnderConstruction() ? 0 : this.board.tiles[row][col].getElevation( );
    }
    
    
    
    
    public final String getName()
    {
        app.game.Building building = this.type;
        return building == null ? "" : building.name;
    }
    public final Tile getTile()
    {
        return this.board.tiles[this.row][this.col];
    }
    
    
    // energy targeting
    public final long getTimer()
    {
        // Returns the remaining time of the first type-4 energy effect this building owns, or -2
        // when there is no summon or no such effect. update treats any negative value as the
        // signal to drop pending kind-1 effects.
        if ( this.summon != null )
        {
            for ( int i = 0; i < this.board.effects.size(); i++ )
            {
                Effect effect = this.board.effects.elementAt(i);
                if ( effect.owner == this )
                {
                    if ( effect.targetIndex != -1 )
                    {
                        if ( game.energies[effect.targetIndex].type == 4 )
                        {
                            return effect.remainingTime;
                        }
                    }
                }
            }
            return -2;
        }
        return -2;
    }
    
    
    
    
    // free slot around the building
    public final int[] findFreeSlot()
    {
        app.game.Building building = this.type;
        // Only rows-4 types have free slots. The search starts at a random slot 0–3 and wraps; for
        // example, a start of 2 tries 2, 3, 0, 1. A slot counts as taken when a unit on this board
        // stands on one of this building's tiles with that slot index. It returns {x, y, slot}
        // from frame part slot + 25, or null when all four are taken.
        if ( building.rows == 4 )
        {
            Tile tile = getTile();
            int infix = Game.nextRandom(4);

            for ( int i = 0; i < 4; i++ )
            {
                int slot = ( infix + i ) % 4;

                boolean filled = false;
                for ( int j = 0; j < game.items.size(); j++ )
                { 
                    Unit unit = game.items.elementAt(j);
                    if ( unit.map != this.board || unit.tileCol == -1 ) continue;

                    Building occupant = this.board.tiles[unit.tileRow][unit.tileCol].getBuilding();
                    if ( occupant == null || occupant != this )
                        continue;
                    if ( unit.slotIndex != slot )
                        continue;

                    filled = true;
                    break;
                }

                if ( filled )
                    continue;

                int[] frame = game.buildingLayer.frames[ building.slotAnimIndex ].getPart(0,slot + 25);
                return new int[]
                {
                    tile.pixelX + frame[6], 
                    frame[7] + tile.pixelY,
                    slot
                };

            }
        }
        return null;
        
    }
    public final boolean isSummoner()
    {
        app.game.Building building = this.type;
        return building != null && building.rows == 4;
    }
    public final boolean canSummon()
    {
        app.game.Building building = this.type;
        // Only rows-4 types can summon, and only while they own no type-4 energy effect on the
        // board.
        if ( building != null && building.rows == 4 )
        {
            for ( int i = 0; i < board.effects.size(); i++ )
            {
                Effect effect = board.effects.elementAt(i);
                if ( effect.owner == this )
                {
                    if ( effect.targetIndex != -1 )
                    {
                        if ( game.energies[effect.targetIndex].type == 4 )
                        {
                            return false;
                        }
                    }
                }
            }
            return true;
            
        }
        return false;
    } 
    /**
     * True while any board effect has this building as owner; advanceCycle does not run while it
     * is true.
     */
    public final boolean isTargeted()
    {
        boolean drift = false;
        for ( int i = 0; i < board.effects.size(); i++ )
        {
            Effect effect = board.effects.elementAt(i);
            if ( effect.owner == this )
            {
                drift = true;
                break;
            }
        }
        return drift;
    } 
    /**
     * True when this building owns a type-4 energy effect in state 0.
     */
    public final boolean hasPendingSummon()
    {
        boolean ready = false;
        for ( int i = 0; i < board.effects.size(); i++ )
        {
            Effect effect = board.effects.elementAt(i);
            if ( effect.targetIndex == -1 || game.energies[effect.targetIndex].type != 4 ) continue;
            if ( effect.owner == this && effect.state == 0 )
            {
                ready = true;
                break;
            }
        }
        return ready;
    }
    
    
    public final int countActiveSkills()
    {
        int active = 0;
        for ( int i = 0; i < this.skills.size(); i++ )
        {
            Countdown effect = this.skills.elementAt(i);
            if ( effect.phase == 1 )
                active++;
        }
        return active;
    }
    public final boolean hasActiveSkill()
    {
        boolean aptitude = false;
        for ( int i = 0; i < this.skills.size(); i++ )
        {
            Countdown effect = this.skills.elementAt(i);
            if ( effect.phase == 1 )
            {
                aptitude = true;
                break;
            }
        }
        return aptitude;
    }
    public final Countdown findIdleSkill()
    {
        Countdown entry = null;
        for ( int i = 0; i < this.skills.size(); i++ )
        {
            Countdown effect = this.skills.elementAt(i);
            if ( effect.phase == 0 )
            {
                entry = effect;
                break;
            }
        }
        return entry;
    }
    public final Vector<Countdown> getActiveSkills()
    {
        Vector<Countdown> rundown = new Vector();
        for ( int i = 0; i < this.skills.size(); i++ )
        {
            Countdown effect = this.skills.elementAt(i);
            if ( effect.phase == 1 )
            {
                rundown.addElement( effect );
                
            }
        }
        return rundown;
    }
    // shake while an effect has landed
    public final int[] getShakeOffset()
    {
        
        int[] shiftY = new int[2];
        for ( int i = this.pendingEffects.size() - 1; i >= 0; i-- )
        {
           int[] entry = this.pendingEffects.elementAt(i);
           if ( entry[1] >= 20 )
           {
               shiftY[1] -= 4;
               break;
           }
        }
        return shiftY;
    }
    
    /**
     * Same as getStat(8), so aura bonuses and the garrison's index-5 percentage are included.
     */
    public final int getMaxEnergy()
    {
        return getStat( 8 );
    }
    
    
    
    
}
