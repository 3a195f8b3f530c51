package unnamed;

/**
 * One side of a battle: life, attack, defense and the monster tile id (-1 for the hero).
 */
final class Combatant {
   public int life;
   public int attack;
   public int defense;
   public int id;

   Combatant(BattleScene owner, int life, int attack, int defense, int id) {
      this.life = life;
      this.attack = attack;
      this.defense = defense;
      this.id = id;
   }

   /** Takes the damage from the target's life; BattleScene clamps it at 0. */
   static void moveTo(Combatant target, int damage) {
      target.life -= damage;
   }
}
