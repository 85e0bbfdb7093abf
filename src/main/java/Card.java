/**
 * Holds the state of the last card applied, so the later setMessage or setDescription call can
 * show the matching text.
 */
public final class Card
{
	public String[] messageLines;
	public byte kind;
	public byte effect;
	/**
	 * Share base from the last kind 0 card; setDescription divides it again to show the amount
	 * received.
	 */
	int pool=0;
	/**
	 * Set only by chance cards 9, 12 and 14 when the player owns a property; otherwise it keeps
	 * its earlier value.
	 */
	String propertyName="No Property";
/**
 * Applies the effect of a tricky card.
 * @param kind the type of card, 0-7.
 * @param game the game the card is used in.
 * @param index the target player for the Devil card, -1 if there is none.
 */
	public final void applyEffectOn(byte kind, CandyLandGame game, int index)
	{
		// Kept for setDescription. Before any call it is 0, so a description shows the kind 0
		// text.
		this.kind=kind;
		switch(kind)
		{
			case 0:
//Kind 0: pool the cash of every rival that is not bankrupt and share it out evenly.
				pool=0;
				// Assumes game.players has at least four entries.
				for(int i=0;i<4;i++)
				{
					if(game.currentPlayer==i || game.players[i].getAnimState()==1)continue;
					pool+=game.players[i].score;
				}
				for(int i=0;i<4;i++)
				{
					if(i==game.currentPlayer)
					{
						// The current player's share is added, while each rival's cash is replaced
						// by the share. The divisor is playerCount, not the number of rivals
						// counted, and the remainder is lost. For example, rivals with 300 and 500
						// and playerCount 3 give a pool of 800 and a share of 266, so 2 candies
						// vanish.
						game.players[i].score+=pool/CandyLandGame.playerCount;
					}
					else if(game.players[i].getAnimState()!=1)
					{
						game.players[i].score=pool/CandyLandGame.playerCount;
					}
				}
				break;
			case 1:
//Kind 1: Fairy`s blessings on the current player.
				game.players[game.currentPlayer].setLuck((byte)2);
				break;
			case 2:
//Kind 2: Devil`s curses on the chosen rival.
				if(index==-1)break;
				game.players[index].setLuck((byte)1);
				break;
			case 3:
//Kind 3: capture the property the current player stands on.
				game.players[game.currentPlayer].propertyCount++;
				for(int i=0;i<4;i++)
				{
//The previous owner loses one property.
					if(game.players[i].type==game.board.owner[game.players[game.currentPlayer].pathIndex])
					{
						game.players[i].propertyCount--;
						break;
					}
				}
				// The new owner is written only after the loop, because the loop needs the old
				// owner.
				game.board.owner[game.players[game.currentPlayer].pathIndex]=game.players[game.currentPlayer].type;
				break;
			case 4:
//Kind 4: raise the property by one level, up to level 4.
				if(game.board.upgradeLevels[game.players[game.currentPlayer].pathIndex]<4)
				{
					game.board.upgradeLevels[game.players[game.currentPlayer].pathIndex]+=1;
				}
				break;
			case 5:
//Kind 5: devalue the property by one level, down to level 1.
				if(game.board.upgradeLevels[game.players[game.currentPlayer].pathIndex]>1)
				{
					game.board.upgradeLevels[game.players[game.currentPlayer].pathIndex]-=1;
				}
				break;
			case 6:
//Kind 6: Freeze card, nothing to change here.
				break;
			case 7:
//Kind 7: Liberation card, nothing to change here.
				break;
			default:
				break;
		}
	}
/**
 * Applies a tricky card without a target player.
 * @param kind the type of card.
 * @param game the game the card is used in.
 */
	public final void applyEffect(byte kind, CandyLandGame game)
	{
		// -1 tells applyEffectOn that there is no target, which matters only for kind 2.
		applyEffectOn(kind,game,-1);
	}
/**
 * Applies the effect of a chance card to a player.
 * @param kind the type of chance card, 1-29.
 * @param who the player who drew the card.
 * @param effect not used.
 * @param board the game board.
 */
	public final void applyCard(int kind, Token who, int effect, Board board)
	{
		// Stored for setMessage, which switches on it.
		this.effect=(byte)kind;
		switch(kind)
		{
			case 1:
				who.score+=100;
				break;
			case 2: case 20:
				who.score-=100;
				break;
			case 3:
				who.score+=200;
				break;
			case 4: case 22:
				who.score-=200;
				break;
			case 5:
				who.score+=300;
				break;
			case 6: case 28:
				who.score-=300;
				break;
			case 7:
				break;
			case 9: case 12: case 14:
//Raise (9), devalue (12) or tear down (14) a random property of the player.
				if(who.propertyCount>0)
				{
//Carry on only if you own properties.
					int whichProperty;
					do
					{
						whichProperty=ControlledGame.randomInt(board.owner.length);
					} while(board.owner[whichProperty]!=who.type);
					// This is the board number of the chosen cell, which setMessage shows.
					propertyName=""+board.numbers[whichProperty];
					if(kind==12)
					{
						if(board.upgradeLevels[whichProperty]!=1)board.upgradeLevels[whichProperty]-=1;
					}
					else if(kind==14)
					{
						board.upgradeLevels[whichProperty]=1;
					}
					else
					{
						if(board.upgradeLevels[whichProperty]<4)board.upgradeLevels[whichProperty]+=1;
					}
				}
				break;
			case 11:
				// The cards vector holds tricky card kinds as digit strings: 11 gives "0", 13 "1",
				// 15 "2", 17 "3", 29 "4", 19 "5", 21 "6" and 23 "7". These are the kinds used by
				// applyEffectOn.
				who.cards.addElement("0");
				break;
			case 13:
				who.cards.addElement("1");
				break;
			case 15:
				who.cards.addElement("2");
				break;
			case 16:
//Black cat: bad luck for the player.
				who.setLuck((byte)1);
				break;
			case 17:
				who.cards.addElement("3");
				break;
			case 18:
//5% property tax.
				who.score=who.score*95/100;
				break;
			case 19:
				who.cards.addElement("5");
				break;
			case 21:
				who.cards.addElement("6");
				break;
			case 23:
				who.cards.addElement("7");
				break;
			case 24:
				who.score-=400;
				break;
			case 25:
//Four-leaf clover: good luck for the player.
				who.setLuck((byte)2);
				break;
			case 26:
//One of the tricky cards is blown away.
				if(who.cards.size()>0)who.cards.removeElementAt(ControlledGame.randomInt(who.cards.size()));
				break;
			case 27:
//Back to the starting point, with 200 candies.
				who.pathIndex=0;
				who.score+=200;
				who.posX=board.cellIds[0]%board.width*22;
				who.posY=board.cellIds[0]/board.height*22;
				return;
			case 29:
				who.cards.addElement("4");
				break;
			default:
				break;
		}
	}
/**
 * Generates a pseudorandom number according to the specified rule.<br>
 * <ul>
 * <li>Rules 1 and 4: an even number. </li>
 * <li>Rules 2 and 3: an odd number. </li>
 * <li>Others: any number of 1-29. </li>
 * </ul>
 * @param rule the rule to apply.
 * @return the randomized number, 1-29 inclusive.
 */
	public final int drawChanceCard(byte rule)
	{
		int number=0;
		switch(rule)
		{
			case 1: case 4:
//Even-only.
				do
				{
					number=ControlledGame.randomInt(29)+1;
				} while(number%2==1);
				break;
			case 2: case 3:
//Odd-only.
				do
				{
					number=ControlledGame.randomInt(29)+1;
				} while(number%2==0);
				break;
			default:
				number=ControlledGame.randomInt(29)+1;
				break;
		}
		return number;
	}
/**
 * Sets the message lines for the chance card last applied.
 * @param imageSet an ImageSet
 * @param font the current font object used by the game
 */
	public final void setMessage(ImageSet imageSet, BitmapFont font)
	{
		// Uses the card stored by applyCard. For any unlisted value, messageLines keeps its
		// previous lines.
		switch(effect)
		{
			case 1:
				messageLines=font.wrapText("Bread and Pie pays you 100 candies for the part-time work you did!".toCharArray(),100);
				break;
			case 2:
				messageLines=font.wrapText("You`ve picked the flowers! Pay a fine of 100 candies.".toCharArray(),100);
				break;
			case 3:
				messageLines=font.wrapText("You won the Doggie Championship! You`ve got 200 candies!".toCharArray(),100);
				break;
			case 4:
				messageLines=font.wrapText("Pay 200 candies to repair the slides and the swings at the Parks.".toCharArray(),100);
				break;
			case 5:
				messageLines=font.wrapText("You`ve won the Lottery! You are rewarded 300 candies!".toCharArray(),100);
				break;
			case 6:
				messageLines=font.wrapText("Street kids have pickpocketed you, robbing you of 300 candies.".toCharArray(),100);
				break;
			case 7:
				messageLines=font.wrapText("You`ve planted trees. You can throw the dice again.".toCharArray(),100);
				break;
			case 8:
				messageLines=font.wrapText("Wastage of food and resources -- you are punished to slavery at the Candy Factory and refrained from playing for 3 rounds.".toCharArray(),100);
				break;
			case 9:
				// If the player owned nothing, propertyName still holds an earlier name or "No
				// Property".
				messageLines=font.wrapText(new StringBuffer().append("You volunteered at an elderly centre. Your property is refurbished: ").append(propertyName).toString().toCharArray(),100);
				break;
			case 10:
				messageLines=font.wrapText("Slept late and got up late. Held in the Candy Factory`s custody and refrained from playing for 3 rounds.".toCharArray(),100);
				break;
			case 11:
				messageLines=font.wrapText("You`ve got the Wealthy Card!".toCharArray(),100);
				break;
			case 12:
				messageLines=font.wrapText(new StringBuffer().append("Extremists have broken into riots.\nYour property is devalued. : ").append(propertyName).toString().toCharArray(),100);
				break;
			case 13:
				messageLines=font.wrapText("You`ve got the Fairy Card!".toCharArray(),100);
				break;
			case 14:
				messageLines=font.wrapText(new StringBuffer().append("Extremists have broken into riots.\nYour property gets torn down. : ").append(propertyName).toString().toCharArray(),100);
				break;
			case 15:
				messageLines=font.wrapText("You`ve got the Devil Card!".toCharArray(),100);
				break;
			case 16:
				messageLines=font.wrapText("You`ve run into a black cat. The bad luck endures for 3 rounds.".toCharArray(),100);
				break;
			case 17:
				messageLines=font.wrapText("You`ve got the Capture Card!".toCharArray(),100);
				break;
			case 18:
				messageLines=font.wrapText("Candy Factory suffers a deficit. Pay a 5% property tax.".toCharArray(),100);
				break;
			case 19:
				messageLines=font.wrapText("You`ve got the Devaluation Card!".toCharArray(),100);
				break;
			case 20:
				messageLines=font.wrapText("You are accused of littering. Pay a fine of 100 candies.".toCharArray(),100);
				break;
			case 21:
				messageLines=font.wrapText("You`ve got the Freeze Card!".toCharArray(),100);
				break;
			case 22:
				messageLines=font.wrapText("You have food poisoning and paid 200 candies as medical cost.".toCharArray(),100);
				break;
			case 23:
				messageLines=font.wrapText("You`ve got the Liberation Card!".toCharArray(),100);
				break;
			case 24:
				messageLines=font.wrapText("You`ve lost 400 candies when moving into another house.".toCharArray(),100);
				break;
			case 25:
				messageLines=font.wrapText("You`ve got a four-leaf clover. Your good luck endures for 3 rounds.".toCharArray(),100);
				break;
			case 26:
				messageLines=font.wrapText("What a pity! One of your tricky cards has been blown away by a gust of wind!".toCharArray(),100);
				break;
			case 27:
				messageLines=font.wrapText("Back to the starting point via a secret alley.".toCharArray(),100);
				break;
			case 28:
				messageLines=font.wrapText("Pay 300 candies to repair furniture at Bread & Pie.".toCharArray(),100);
				break;
			case 29:
				messageLines=font.wrapText("You`ve got the Ascendance Card!".toCharArray(),100);
				break;
			default:
				break;
		}
	}
/**
 * Sets the message lines describing the current tricky card.
 * @param imageSet an ImageSet
 * @param font the current font object used by the game
 */
	public final void setDescription(ImageSet imageSet, BitmapFont font)
	{
		switch(kind)
		{
			case 0:
				messageLines=font.wrapText
				(
					new StringBuffer().append("You get an even share from the rivals` pool of cash. Apply at anywhere you stand.You`ve got ")
						.append(pool/CandyLandGame.playerCount)
						.append(".")
						.toString()
						.toCharArray(),
					86
				);
				break;
			case 1:
				messageLines=font.wrapText
				(
					"3 rounds of blessings by the Fairy. Apply on yourself at anywhere you stand.".toCharArray(),
					86
				);
				break;
			case 2:
				messageLines=font.wrapText
				(
					"3 rounds filled with negative aura from the Devil. Apply on a rival at anywhere you stand.".toCharArray(),
					86
				);
				break;
			case 3:
				messageLines=font.wrapText
				(
					"Capture the property where you step on. Apply only if you step on a rival`s property.".toCharArray(),
					86
				);
				break;
			case 4:
				messageLines=font.wrapText
				(
					"The property value ascended by one level. Apply only if you step on your own property.".toCharArray(),
					86
				);
				break;
			case 5:
				messageLines=font.wrapText
				(
					"The property value devalued by one level. Apply only if you step on a rival`s property.".toCharArray(),
					86
				);
				break;
			case 6:
				messageLines=font.wrapText("Your action is frozen for one round. Apply on yourself at anywhere you stand.".toCharArray(),86);
				break;
			case 7:
				messageLines=font.wrapText("Free from detainment at Candy Factory. Apply automatically on yourself when you reach at Bus Stop.".toCharArray(),86);
				break;
			default:
				break;
		}
	}
}
