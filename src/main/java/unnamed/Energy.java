/*
 * Holds a point pool that reset returns to its starting value of 16, with a cap of 100 and a spend
 * cost of 3.
 */
package unnamed;

public final class Energy {
    
    private int cost = 3;//花费的消耗点
    private int start = 16;
    public int max = 100;//最多能容纳的消耗点
    public int current;//当前的消耗点
    
    
    public Energy() {
        reset();
    }


    public final void spend() {
        if (current < max) {
            return;
        }
        current -= cost;
    }

    public final void reset(){
        current=start;
    }
  

}
