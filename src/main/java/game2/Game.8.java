package game2;

import data.BuildingType;
import data.CharacterData;
import app.game.Energy;
import app.game.GroupRecord;
import app.game.LevelRecord;
import app.game.Mission;
import app.game.Monster;
import app.game.RangeTable;
import app.game.Stage;

import world.Building;
import world.MapData;
import app.battle.SaveRecord;
import app.battle.TileGrid;
import app.battle.Unit;
import app.battle.UnitState;
import java.util.Vector;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.GameBase;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.Flags;
import ralrarex.android.util.TextTable;
import app.scene.BattleScreen;
import app.scene.GameLoop;
import app.scene.GameMenuScreen;
import screen.ScreenView;

	public class Game extends GameBase {
		
		/**
		 * Linear search by index; returns null when no army entry matches.
		 */
		public final UnitState findElement(int n){
			UnitState state=null;
			for(int i=0;i<armyList.size();++i){
				state=armyList.elementAt(i);
				if(state.index==n){
					return state;
				}
			}
			return null;
		}
		
		/**
		 * True for an empty array. False as soon as a non-null entry without flag 2 scores above
		 * pickOffset(false).
		 */
		public final boolean isReady(){
			for(int i=0;i<bitmaps.length;++i){
				if(bitmaps[i]!=null && !bitmaps[i].hasFlag(2) && bitmaps[i].sumScores()>pickOffset(false)){
					return false;
				}
			}
			return true;
		}
		
		public final int getPlayerLevelIndex(){
			return getStageLevel(experience.get());
		}
		
		public static final int[] defaultIndexes={0};
		public static final int COLOR_BLACK=Canvas.rgb(0, 0, 0);
		public static final int COLOR_GRAY=Canvas.rgb(79, 79, 79);
		
		// Single glyphs of the digit font; a glyph's frame is its char minus '0'
		// ('<' is the plus sign at frame 12, '=' the minus sign at frame 13).
		public static final String PLUS_GLYPH=String.valueOf('<');
		public static final String MINUS_GLYPH=String.valueOf('=');
		public static final String GLYPH_14=String.valueOf('>');
		public static final String GLYPH_15=String.valueOf('?');
		public static final String GLYPH_16=String.valueOf('@');
		public static final String GLYPH_17=String.valueOf('A');
		public static final String GLYPH_18=String.valueOf('B');
		public static final String GLYPH_19=String.valueOf('C');
		public static final String GLYPH_21=String.valueOf('E');
		public static final String GLYPH_22=String.valueOf('F');
		public static final String GLYPH_27=String.valueOf('K');
		
		public final int getGold(){
			return gold.get();
		}
		
		public final int getLastEntryValue(){
			return stageTable[stageTable.length-1].name;
		}
		
		public final int getMaxCount(){
			experience.get();
			return 5;
		}
		
		public final int getLives(){
			return bonusTimer.get();
		}
		
		public final Unit getFirstItem(){
			return items.firstElement();
		}
		
		public SpriteSet headerPanel = null;
		public SpriteSet secondaryScreen = null;
		public SpriteSet cardSprites = null;
		public SpriteSet boardSprites = null;
		public SpriteSet effectSheet = null;
		public SpriteSet cardBackSprites = null;
		public SpriteSet cardSheet2 = null;
		public SpriteSet digitSprites = null;
		
		public final int getLayoutWidth(){
			return boardSprites.sprites[100].getBounds()[3];
		}
		
		public final int getLayoutX(){
			return boardSprites.sprites[100].getPart(0)[2];
		}
		
		public final int getLayoutY(){
			return boardSprites.sprites[100].getPart(1)[2];
		}
		
		// Complete entries go before the first entry that still lacks a drop.
		public final Vector<LevelRecord> getSortedProducts(){
			Vector<LevelRecord> products=new Vector<>();
			
			for(int i=0;i<levelEntries.length;++i){
				if(levelEntries[i]==null || levelEntries[i].loaded!=1){
					continue;
				}
				
				boolean flag=true;
				for(int j=0;j<levelEntries[i].dropIds.length;++j){
					// Drop ids index beacons; a count of zero or less means that drop is missing.
					if(beacons[levelEntries[i].dropIds[j]].count<=0){
						flag=false;
						break;
					}
				}
				
				if(flag){
					boolean inserted=false;
					for(int j=0;j<products.size();++j){
						LevelRecord record=products.elementAt(j);
						
						for(int k=0;k<record.dropIds.length;++k){
							if(beacons[record.dropIds[k]].count<=0){
								products.insertElementAt(levelEntries[i], j);
								inserted=true;
								break;
							}
						}
						
						if(inserted){
							break;
						}
					}
					
					if(!inserted){
						products.addElement(levelEntries[i]);
					}
				}else{
					products.addElement(levelEntries[i]);
				}
			}
			
			return products;
		}
		
		/**
		 * Counts buildings on valid cells whose type has flag 1024. Each adds currentStat once,
		 * plus once per occupied garrison slot: stat 3 with two occupied slots adds 9.
		 */
		public final int getTotalWeight(){
			int weight=0;
			TileGrid grid=mapData.getMainPage();
			
			for(int i=0;i<grid.buildings.size();++i){
				Building entry=grid.buildings.elementAt(i);
				
				if(grid.isValid(entry.col, entry.row)){
					BuildingType type=entry.getType();
					
					if(type.hasFlag(1024)){
						weight+=type.currentStat();
						
						if(entry.garrison!=null){
							for(int j=0;j<entry.garrison.length;++j){
								if(entry.garrison[j]!=null){
									weight+=entry.getType().currentStat();
								}
							}
						}
					}
				}
			}
			
			return weight;
		}
		
		public final Vector<Unit> getAllItems(){
			return getVisibleTasks(-1);
		}
		
		/**
		 * Keeps units on side 1 that have heroInfo and whose status bit 8 is clear.
		 */
		public final Vector<Unit> getVisibleItems(){
			Vector<Unit> items=new Vector<>();
			
			for(int i=0;i<this.items.size();++i){
				Unit unit=this.items.elementAt(i);
				if(unit.heroInfo!=null && unit.side==1 && !BitFlags.has(unit.statusFlags, 8)){
					items.addElement(unit);
				}
			}
			
			return items;
		}
		
		public final Stage getTitleSprite(){
			return linkedUnits[3];
		}
		
		public final Vector<BuildingType> getFlaggedEntries(){
			Vector<BuildingType> entries=new Vector<>();
			
			for(int i=0;i<buildableTypes.length;++i){
				if(buildableTypes[i]!=null && buildableTypes[i].hasFlag(536870912)){
					entries.addElement(buildableTypes[i]);
				}
			}
			
			return entries;
		}
		
		/**
		 * With n==0 this only reads the balance and records nothing. Otherwise points is clamped
		 * to 0..99999 and the change is logged with the balance before and after, so 99990 plus 20
		 * gives 99999.
		 */
		public final int advanceSection(int n,ChangeSource mode){
			int value=0;
			
			if(n==0){
				value=getBalance();
			}else{
				int balance=getBalance();
				points=new Flags(clampInt(points.get()+n, 0, 99999));
				recordEvent(currentTime(true), mode, balance,getBalance());
				GameLoop loop=GameLoop.getInstance();
				
				// When the battle controller is not the current screen, its bounds are reset and
				// the loop refreshes the screen.
				if(loop.getScreen()!=controller){
					controller.resetBounds();
					loop.refreshScreen();
				}
				
				value=points.get();
			}
			
			return value;
		}
		
		/**
		 * Adding grows bonusCounter with no bound and returns getPendingTickets(). Removing takes
		 * from stock clamped to 0..9999, so 5 minus 8 leaves 0.
		 */
		public final int addCounter(int n,boolean add){
			int value=0;
			
			if(add){
				bonusCounter+=n;
				value=getPendingTickets();
			}else{
				stock=new Flags(clampInt(stock.get()-n, 0, 9999));
				value=stock.get();
			}
			
			return value;
		}
		
		/**
		 * Returns -1 when no other unit stands on tile (x,y). Units with tileX -1 are off the grid
		 * and skipped. Cells are indexed [y][x].
		 */
		public final int findMaxOrder(TileGrid grid,int x,int y,Unit unit){
			int maxOrder=-1;
			Building building=grid.cells[y][x].getBuilding();
			
			for(int i=0;i<items.size();++i){
				Unit other=items.elementAt(i);
				
				if(other.tileX!=-1 && other!=unit && other.tileX==x && other.tileY==y){
					Building otherBuilding=grid.cells[other.tileY][other.tileX].getBuilding();
					
					if((building!=null && building==otherBuilding) || (x==other.tileX && y==other.tileY)){
						if(maxOrder<other.order){
							maxOrder=other.order;
						}
					}
				}
			}
			
			return maxOrder;
		}
		
		/**
		 * Always draws a sign slot: minus (frame 13) for negative values, plus (frame 12)
		 * otherwise, and only if the font has that frame. The width counts digits, label and that
		 * slot. Returns the aligned left x, not the width.
		 */
		public final int drawLongWithLabel(Canvas canvas,int n,long value,String label,int x,int y,int align){
			int number=value<0?1:0;
			
			if(value<0){
				value*=-1;
			}
			
			int[] widthHeight=digitSprites.sprites[n].getMetrics(0, 0);
			// For 345 this gives digitCount 3 and pow 100, so the digit loop draws 3, 4, 5.
			long digitCount=1;
			long temp=value;
			long pow=1;
			
			while(temp/10>0){
				temp=temp/10;
				++digitCount;
				pow*=10;
			}
			
			long w=((digitCount+label.length()+1)*(widthHeight[4]+0)-0);
			
			// Align bit 2 centres horizontally, bit 4 right-aligns, 0x20 centres vertically, 0x40
			// bottom-aligns. Metrics [4] is the glyph advance and [5] its height.
			if((align&2)!=0){
				x=(int)(x-w/2);
			}else if((align&4)!=0){
				x=(int)(x-w);
			}
			
			if((align&0x20)!=0){
				y-=widthHeight[5]/2;
			}else if((align&0x40)!=0){
				y-=widthHeight[5];
			}
			
			int curX=x;
			
			// frame 13 is the minus sign, frame 12 the plus sign
			if(number!=0){
				if(13<digitSprites.sprites[n].getFrameCount()){
					digitSprites.sprites[n].draw(canvas, x, y, digitSprites.image, 13);
					curX=widthHeight[4]+0+x;
				}
			}else{
				if(12<digitSprites.sprites[n].getFrameCount()){
					digitSprites.sprites[n].draw(canvas, x, y, digitSprites.image, 12);
					curX=widthHeight[4]+0+x;
				}
			}
			
			for(int i=0;i<digitCount;++i){
				digitSprites.sprites[n].draw(canvas, curX, y, digitSprites.image, (int)(value/pow));
				value%=pow;
				pow=pow/10;
				curX+=widthHeight[4]+0;
			}
			
			// Label characters map to frames by ch-'0'; a space leaves a blank cell.
			for(int i=0;i<label.length();++i){
				char ch=label.charAt(i);
				if(ch!=' '){
					digitSprites.sprites[n].draw(canvas, curX, y, digitSprites.image, ch-'0');
				}
				curX=widthHeight[4]+0+curX;
			}
			
			return x;
		}
		
		/**
		 * Unlike the other draw helpers, this returns the text width in pixels rather than the
		 * left x.
		 */
		public final int drawTextCentered(Canvas canvas,int n,String text,int x,int y,int align){
			int widthHeight[]=digitSprites.sprites[n].getMetrics(0, 0);
			int xWidth=widthHeight[4];
			int yWidth=widthHeight[5];
			
			int length=text.length()*(xWidth+0)+0;
			int curX=0;
			if((align&2)!=0){
				curX=x-length/2;
			}else if((align&4)!=0){
				curX=x-length;
			}else{
				curX=x;
			}
			
			if((align&0x20)!=0){
				y=y-yWidth/2;
			}else if((align&0x40)!=0){
				y=y-yWidth;
			}
			
			for(int i=0;i<text.length();++i){
				char ch=text.charAt(i);
				if(ch!=' '){
					digitSprites.sprites[n].draw(canvas, curX, y, digitSprites.image, ch-'0');
				}
				
				curX=xWidth+0+curX;
			}
			
			return length;
		}
		
		/**
		 * Only a minus sign is drawn, never a plus. No spacing follows the last glyph: -12 with
		 * advance 10 and spacing 2 is 3*(10+2)-2 = 34 pixels.
		 */
		public final int drawLabeledNumber(Canvas canvas,int n,String prefix,long value,String postfix,int x,int y,int spacing,int align){
			int _number=value<0?1:0;
			
			if(value<0){
				value*=-1;
			}
			
			int widthHeight[]=digitSprites.sprites[n].getMetrics(0, 0);
			long digitCount=1;
			long temp=value;
			long pow=1;
			
			while(temp/10>0){
				temp=temp/10;
				++digitCount;
				pow*=10;
			}
			
			long len=digitCount+prefix.length()+postfix.length();
			if(_number!=0){
				++len;
			}
			
			len=len*(widthHeight[4]+spacing)-spacing;
			
			if((align&2)!=0){
				x=(int)(x-len/2);
			}else if((align&4)!=0){
				x=(int)(x-len);
			}
			
			if((align&0x20)!=0){
				y=y-widthHeight[5]/2;
			}else if((align&0x40)!=0){
				y=y-widthHeight[5];
			}
			
			int curX=x;
			
			for(int i=0;i<prefix.length();++i){
				char ch=prefix.charAt(i);
				if(ch!=' '){
					digitSprites.sprites[n].draw(canvas, curX, y, digitSprites.image, ch-'0');
				}
				
				curX+=widthHeight[4]+spacing;
			}
			
			if(_number!=0 && digitSprites.sprites[n].getFrameCount()>13){
				digitSprites.sprites[n].draw(canvas, curX, y, digitSprites.image, 13);
				curX+=widthHeight[4]+spacing;
			}
			
			for(int i=0;i<digitCount;++i){
				digitSprites.sprites[n].draw(canvas, curX, y, digitSprites.image, (int)(value/pow));
				value%=pow;
				pow=pow/10;
				curX+=widthHeight[4]+spacing;
			}
			
			for(int i=0;i<postfix.length();++i){
				char ch=postfix.charAt(i);
				if(ch!=' '){
					digitSprites.sprites[n].draw(canvas, curX, y, digitSprites.image, ch-'0');
				}
				
				curX+=widthHeight[4]+spacing;
			}
			
			return x;
		}
		
		/**
		 * Splits time into time/100 and time%100 with font 21, vertically centred at y and not
		 * aligned horizontally. 1205 draws as 12, separator, 05.
		 */
		public final int drawTwoDigitTime(Canvas canvas,long time,int x,int y){
			int widthHeight[]=digitSprites.sprites[21].getMetrics(0, 0);
			int xWidth=widthHeight[4];
			int yWidth=widthHeight[5];
			
			long full=time/100;
			long sub=time%100;
			y=y-yWidth/2;
			drawLongValue(canvas, 21, full, x, y, 1);
			int curX=x+digitCount(full)*xWidth;
			// frame 10 is the separator
			digitSprites.sprites[21].draw(canvas, curX, y, digitSprites.image, 10);
			// The separator advances 5 pixels; a one-digit low part gets a leading 0.
			curX=curX+5;
			
			if(digitCount(sub)==1){
				digitSprites.sprites[21].draw(canvas, curX, y, digitSprites.image, 0);
				curX=curX+xWidth;
			}
			
			drawLongValue(canvas, 21, sub, curX, y, 1);
			
			return x;
		}
		
		/**
		 * Time is in seconds shown as minutes and seconds, so 125 draws as 2, separator, 05. The
		 * width always reserves two second digits plus 5 pixels for the separator.
		 */
		public final int drawMinuteTime(Canvas canvas,long time,int x,int y,int align,int font){
			int widthHeight[]=digitSprites.sprites[font].getMetrics(0, 0);
			int xWidth=widthHeight[4];
			int yWidth=widthHeight[5];
			
			long full=time/60;
			long sub=time%60;
			
			int w=(digitCount(full)+digitCount(99L))*xWidth;
			w=w+5;
			
			if((align&2)!=0){
				x=x-w/2;
			}else if((align&4)!=0){
				x=x-w;
			}
			
			if((align&0x20)!=0){
				y=y-yWidth/2;
			}else if((align&0x40)!=0){
				y=y-yWidth;
			}
			
			drawLongValue(canvas, font, full, x, y, 1);
			int curX=x+digitCount(full)*xWidth;
			digitSprites.sprites[font].draw(canvas, curX, y, digitSprites.image, 10);
			curX=curX+5;
			
			if(digitCount(sub)==1){
				digitSprites.sprites[font].draw(canvas, curX, y, digitSprites.image, 0);
				curX=curX+xWidth;
			}
			
			drawLongValue(canvas, font, sub, curX, y, 1);
			
			return x;
		}
		
		/**
		 * Time is in seconds. Shows the largest nonzero unit down to seconds without zero padding,
		 * so 3725 draws as 1 hour 2 minutes 5 seconds. Fixed widths are the unit-glyph advances 8,
		 * 19 and 10 plus 11 for the seconds glyph: 48=8+19+10+11, 40=19+10+11, 21=10+11.
		 */
		public final int drawDurationAligned(Canvas canvas,long time,int x,int y,int align,int font,boolean clock){
			int widthHeight[]=digitSprites.sprites[font].getMetrics(0, 0);
			int xWidth=widthHeight[4];
			int yWidth=widthHeight[5];
			
			long day=time/(60*60*24);
			long hh=time/(60*60)%24;
			long mm=time/60%60;
			long ss=time%60;
			
			int w=0;
			
			if(day>0){
				w=digitCount(day)*xWidth+digitCount(hh)*xWidth+digitCount(mm)*xWidth+digitCount(ss)*xWidth+48;
			}else if(hh>0){
				w=digitCount(hh)*xWidth+digitCount(mm)*xWidth+digitCount(ss)*xWidth+40;
			}else if(mm>0){
				w=digitCount(mm)*xWidth+digitCount(ss)*xWidth+21;
			}else{
				w=digitCount(ss)*xWidth+11;
			}
			
			// Reserves 16 pixels for the clock icon drawn before the first number.
			if(clock){
				w=w+16;
			}
			
			if((align&2)!=0){
				x=x-w/2;
			}else if((align&4)!=0){
				x=x-w;
			}
			
			if((align&0x20)!=0){
				y=y-yWidth/2;
			}else if((align&0x40)!=0){
				y=y-yWidth;
			}
			
			int curX=x;
			
			// unit glyphs in digitSprites.sprites[17]: 0 day, 1 hour, 2 minute, 3 second
			if(day>0){
				if(clock){
					effectSheet.sprites[62].draw(canvas, curX, y, effectSheet.image, 0);
					curX=curX+16;
				}
				
				drawLongValue(canvas, font, day, curX, y+1, 1);
				curX=curX+digitCount(day)*xWidth;
				digitSprites.sprites[17].draw(canvas, curX, y, digitSprites.image, 0);
				curX=curX+8;
				
				drawLongValue(canvas, font, hh, curX, y+1, 1);
				curX=curX+digitCount(hh)*xWidth;
				digitSprites.sprites[17].draw(canvas, curX, y, digitSprites.image, 1);
				curX=curX+19;
				
				drawLongValue(canvas, font, mm, curX, y+1, 1);
				curX=curX+digitCount(mm)*xWidth;
				digitSprites.sprites[17].draw(canvas, curX, y, digitSprites.image, 2);
				curX=curX+10;
				
				drawLongValue(canvas, font, ss, curX, y+1, 1);
				curX=curX+digitCount(ss)*xWidth;
				digitSprites.sprites[17].draw(canvas, curX, y, digitSprites.image, 3);
			}else if(hh>0){
				if(clock){
					effectSheet.sprites[62].draw(canvas, curX, y, effectSheet.image, 0);
					curX=curX+16;
				}
				
				drawLongValue(canvas, font, hh, curX, y+1, 1);
				curX=curX+digitCount(hh)*xWidth;
				digitSprites.sprites[17].draw(canvas, curX, y, digitSprites.image, 1);
				curX=curX+19;
				
				drawLongValue(canvas, font, mm, curX, y+1, 1);
				curX=curX+digitCount(mm)*xWidth;
				digitSprites.sprites[17].draw(canvas, curX, y, digitSprites.image, 2);
				curX=curX+10;
				
				drawLongValue(canvas, font, ss, curX, y+1, 1);
				curX=curX+digitCount(ss)*xWidth;
				digitSprites.sprites[17].draw(canvas, curX, y, digitSprites.image, 3);
			}else if(mm>0){
				if(clock){
					effectSheet.sprites[62].draw(canvas, curX, y, effectSheet.image, 0);
					curX=curX+16;
				}
				
				drawLongValue(canvas, font, mm, curX, y+1, 1);
				curX=curX+digitCount(mm)*xWidth;
				digitSprites.sprites[17].draw(canvas, curX, y, digitSprites.image, 2);
				curX=curX+10;
				
				drawLongValue(canvas, font, ss, curX, y+1, 1);
				curX=curX+digitCount(ss)*xWidth;
				digitSprites.sprites[17].draw(canvas, curX, y, digitSprites.image, 3);
			}else{
				if(clock){
					effectSheet.sprites[62].draw(canvas, curX, y, effectSheet.image, 0);
					curX=curX+16;
				}
				
				drawLongValue(canvas, font, ss, curX, y+1, 1);
				curX=curX+digitCount(ss)*xWidth;
				digitSprites.sprites[17].draw(canvas, curX, y, digitSprites.image, 3);
			}
			
			return x;
		}
		
		public final int drawDuration(Canvas canvas,long time,int x,int y,int align,boolean clock){
			return drawDurationAligned(canvas, time, x, y, align, 12, clock);
		}
		
		/**
		 * Returns null for an id outside cards. A null transition name falls back to
		 * saveData.names[0]. Each successful call counts one more use of the card.
		 */
		public final GameMenuScreen createElement(int id,String transitionName,int[] transitionData){
			if(id>=0 && cards.length>id){
				if(transitionName==null){
					transitionName=saveData.names[0];
				}
				
				RangeTable cardData=cards[id];
				cardCounts[id]=min(cardCounts[id]+1, Integer.MAX_VALUE);
				return createElementChain(cardData.extraRanges, transitionName, transitionData, 0);
			}
			
			return null;
		}
		
		public final GameMenuScreen createElementFromArray(int[] transitionData){
			return executeCommand(transitionData, null, null);
		}
		
		// Runs the steps from nextStep on; a step of kind 5 or a step that opens a screen
		// stores where to go on.
		public final GameMenuScreen createElementChain(int[][] transitionData, String transitionName, int[] startStep, int nextStep){
			if(transitionData!=null){
				GameMenuScreen screen=null;
				int n=nextStep;
				
				while(n<transitionData.length){
					int[] currentStep=transitionData[n];
					
					switch(currentStep[0]){
					case 5:
						SaveRecord command=new SaveRecord(indexOfArray(transitionData), n+1, currentStep[1], saveData.labels[8], transitionName, startStep);
						// The optional third value of a kind-5 step becomes the record's slot.
						if(2<currentStep.length){
							command.slot=currentStep[2];
						}
						this.commandList.addElement(command);
						return screen;
					default:
						screen=executeCommand(currentStep, transitionName, startStep);
						if(screen!=null && n+1<transitionData.length){
							screen.battleInfo=new SaveRecord(indexOfArray(transitionData), n+1, 0, saveData.labels[8], transitionName, startStep);
							return screen;
						}
						++n;
						break;
					}
				}
				
				return screen;
			}
			
			return null;
		}
		
		public BuildingType[] buildableTypes = new BuildingType[0];
		
		/**
		 * Keeps characters of kind 0 with flag 2 set, flag 256 clear and durability below 10.
		 * Quest kind 0 needs growthRate 0 and any other kind needs it nonzero. A duration or step
		 * of -1 matches any value. Quest flag 2 must equal the character's flag 4. Quest flag 4
		 * also demands growthRate 0.
		 */
		public final Vector<CharacterData> filterProducts(Mission quest){
			Vector<CharacterData> products=new Vector<>();
			
			for(int i=0;i<characters.length;++i){
				if(characters[i]!=null && characters[i].kind==0 && characters[i].hasFlag(2) && !characters[i].hasFlag(256) && (((quest.kind==0)?characters[i].growthRate==0:((quest.kind!=0)?characters[i].growthRate!=0:true))) && characters[i].durability<10 && (quest.duration==-1 || quest.duration==characters[i].baseDefense) && (quest.step==-1 || quest.step<=characters[i].baseAttack) && ((!quest.hasFlag(2))?true:characters[i].hasFlag(4)) && ((quest.hasFlag(2)?true:!characters[i].hasFlag(4))) && (((!quest.hasFlag(4))?true:characters[i].growthRate==0))){
					products.addElement(characters[i]);
				}
			}
			
			return products;
		}
		
		public CharacterData[] characters=null;
		public Vector<UnitState> armyList=null;
		public TextTable saveData=null;
		public Vector<Unit> items=null;
		private int bonusCounter;
		public Stage[] linkedUnits=null;
		public RangeTable[] cards=null;
		public int[] cardCounts=null;
		public Vector commandList=null;
		public Energy[] beacons=null;
		public LevelRecord[] levelEntries=null;
		public GroupRecord[] bitmaps=null;
		public Monster[] stageTable=null;
		private Flags bonusTimer=null;
		private Flags gold=null;
		public MapData mapData=null;
		public Flags points=null;
		public Flags stock=null;
		public Flags experience=null;
		public ScreenView view=null;
		public BattleScreen controller=null;
		
		/**
		 * Codes are given explicitly, so reordering the constants does not change them.
		 */
		public enum ChangeSource {
			IN_GAME(0),
			NET(1),
			TICKET_SHOP(2),
			LOGIN_BONUS(3),
			VALIDITY_PERIOD_OUT(4),
			INSTALL_BONUS(5),
			INSTALL_REVIEW(6);
			
			private int code;
			
			ChangeSource(int code){
				this.code=code;
			}
			
			public final int getCode(){
				return code;
			}
		}
	}
