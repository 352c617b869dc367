/*
 * Holds one experience gain of xps points for a skill, with a timer preset to maxTimer when
 * created and an optional delay.
 */
package com.taldafen.client.model;

public class ExpGain {

    public static int maxTimer = 3500;
    
    public int timer = maxTimer;
    
    public int delay = 0;
    
    public int skill = 0;
    
    public int xps = 0;
    
    public ExpGain(int skill, int xps) {
        this.skill = skill;
        this.xps = xps;
    }

    public ExpGain(int skill, int xps, int delay) {
        this.skill = skill;
        this.xps = xps;
        this.delay = delay;
    }

}
