/*
 * Operation applied to one index of arrays shared by reference.
 */
package app.animation.baked;

public interface StepFunction {

    public void step(int index);
}
