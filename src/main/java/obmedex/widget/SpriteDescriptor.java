/*
 * Immutable name with a float width and height; the constructor rejects an empty name.
 */
package obmedex.widget;

public final class SpriteDescriptor {
	public final String name;

	public final float width;

	public final float height;

	public SpriteDescriptor(String name,float width,float height){
		if(name.isEmpty())throw new IllegalArgumentException("OBMEDEX sprite descriptor name is empty");
		this.name=name;
		this.width=width;
		this.height=height;
	}

	public final boolean isHeadicon(){
		return name.endsWith("headicons/0");
	}

	@Override
	public final String toString(){
		return name+"@"+width+"x"+height;
	}
}
