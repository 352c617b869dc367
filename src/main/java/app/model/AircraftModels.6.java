/*
 * Builds the scene's procedural meshes on demand and keeps each one in a field or array slot, so
 * later calls return the same ModelData instance. Each procedural getter fills an ArrayList of Box
 * parts, directly or through helpers, hands it to buildModel once and stores the result. Numbered
 * variants use slot n-1, and the two rudder variants use slots 0 and 1. loadRig works differently:
 * it loads a named model through ModelData.load, attaches the per-slot arrays from RigAssets and
 * keeps the model in cache.
 */
package app.model;

import app.journal.ModelData;
import java.util.ArrayList;
import rig.NativeRig;
import util.Easing;

public final class AircraftModels {

    public ModelData wheelMesh;
    public ModelData bodyMesh;
    public ModelData baseMesh;
    public ModelData capstanMesh;
    public ModelData hoodMesh;
    public ModelData mastMesh;
    /**
     * Holds rig models. Slot id*2 is the plain variant and id*2+1 the alternate, so ids 0 to 3
     * fill all eight entries.
     */
    public final ModelData[] cache = new ModelData[8];
    public final ModelData[][] detailCache;
    public final ModelData[] frameCache;
    public final ModelData[] frames;
    public final ModelData[] grilleMeshes;
    public final ModelData[] plateParts;
    public final ModelData[] quadParts;

    /**
     * Built once from the parts that addWheelRims adds when called with 0,0,0 and 1.0f.
     */
    public final ModelData mastMesh() {
        if (mastMesh == null) {
            ArrayList<Box> p=new ArrayList<>();
            addWheelRims(p,0,0,0,1.0f);
            mastMesh=buildModel(p);
        }
        return mastMesh;
    }

    /**
     * n is 1-based: variant n lives in grilleMeshes[n-1], so an n of 0 or less throws
     * ArrayIndexOutOfBoundsException.
     */
    public final ModelData hull(int n) {
        if (grilleMeshes[n-1]==null) {
            ArrayList<Box> p=new ArrayList<>();
            p.add(new Box(0,0,-0.430f,0.250f,3.540f,0.440f, 8353, 0,0.09f,0));
            for (int i=0;i<7;i++) {
                // Row i sits at gy=(i-3)*0.49, and its width shrinks by 0.23 per step away from
                // the middle: i=3 gives gy=0 and gw=1.67, while i=0 gives gy=-1.47 and gw=0.98.
                float gy=(i-3)*0.49f, gw=1.67f-Math.abs(i-3)*0.23f, gz=-0.190f+(i-3)*0.035f; p.add(new Box(0,gy,gz,gw,0.124f,0.17f,8353));
                for (int side : new int[]{-1,1}) {
                    // Length mixes row, side and n so that the variants differ. For i=0, side=-1,
                    // n=1 the index is (0-1+1+3)%5=3, so len=0.47+3*0.114=0.812; because
                    // (0-1+1)%4==0, it is then cut to 0.812*0.49, about 0.398.
                    float len=0.47f+((i*7+side+n+3)%5)*0.114f;
                    // every fourth side piece is cut short
                    if ((i+side+n)%4==0) len*=0.49f;
                    // The trailing -side*0.38f flips sign with side, so the left and right pieces
                    // mirror each other.
                    p.add(new Box(side*gw*0.44f,gy,gz,0.183f,0.147f,len,9375, 0,0,-side*0.38f));
                    p.add(new Box(Easing.scaleOffset(len,0.14f,gw*0.44f,side),gy-0.039f,len*0.88f+gz,0.12f,0.17f,0.11f,11214, 0,0.12f,-side*0.42f));
                }
            }
            // Four stepped bars on the negative-x side. Each one is 0.18 lower in y, 0.16 higher
            // in z and 0.36 shorter than the one before, and they alternate between two color
            // codes.
            for (int i=0;i<4;i++) { float gy=-0.47f-i*0.18f, gz=-0.08f+i*0.16f; p.add(new Box(-0.74f-i*0.025f,gy,gz,0.11f,1.84f-i*0.36f,0.139f,i%2==0?9373:8353, -0.14f,0.08f,0.15f)); }
            for (int i=0;i<3;i++) { p.add(new Box(0.58f+i*0.038f,0.75f+i*0.1f,i*0.14f,0.11f,1.43f-i*0.36f,0.13f,9373, -0.22f,-0.14f,-0.1f)); }
            p.add(new Box(0.17f,-0.51f,-0.140f,0.240f,0.240f,1.8f,8353, 0,0.46f,0.24f));
            p.add(new Box(0,-0.65f,1.14f,0.29f,0.27f,0.17f,9916,0,0.46f,0.24f));
            p.add(new Box(0.17f,-1.11f,0.20f,0.16f,1.13f,0.13f,9375,0.85f,-0.13f,0));
            grilleMeshes[n-1] = buildModel(p);
        }
        return grilleMeshes[n-1];
    }

    // Loads the native rig model of a slot; the plain variant also preloads its paired alternate model.
    public final ModelData loadRig(int id, boolean alternate) {
        // alpha stays null unless some vertex is masked, so a model with no masked vertices keeps
        // its vertexAlpha untouched.
        int[] alpha = null;
        // Ids outside 0 to 3 return null without touching the cache.
        if (id >= 0 && id < 4) {
            // For id=2, base=4: a plain request uses slot 4 and an alternate request uses slot 5.
            int base = id * 2;
            int slot = base + (alternate ? 1 : 0);
            int altSlot = base + 1;
            int v = 0;
            // A plain request with an empty alternate slot loads the alternate model by name and
            // discards the result. cache[altSlot] stays null, so this load repeats on every such
            // call until an alternate request fills the slot.
            if (!alternate && cache[altSlot] == null) {
                ModelData.load(RigAssets.rigs[altSlot].name, false, true);
            }
            if (cache[slot] == null) {
                NativeRig rig = RigAssets.rigs[slot];
                ModelData model = ModelData.load(rig.name, false, true);
                // A null load leaves the slot empty, so the method returns null and tries again on
                // the next call.
                if (model != null) {
                    byte[] topology = (byte[]) rig.topology;
                    // Topology carries one byte per vertex. A length mismatch throws
                    // IllegalStateException before any rig array is attached.
                    if (model.vertexCount != topology.length) {
                        throw new IllegalStateException("Native rig topology for sailing model " + rig.name);
                    }
                    model.rigTopology = topology;
                    model.rigPositions = (float[]) rig.positions;
                    model.rigNormals = (float[]) rig.normals;
                    model.rigGroups = (byte[]) rig.groups;
                    model.rigWeights = (float[]) rig.weights;
                    model.rigMask = RigAssets.masks[slot];
                    // masked vertices are drawn fully opaque
                    for (; v < model.vertexCount; v++) {
                        // The first masked vertex clones the existing alpha array, or starts a
                        // zeroed one, so the loaded array is never changed in place.
                        if (model.rigMask[v] == 1) {
                            if (alpha == null) {
                                int[] existing = model.vertexAlpha;
                                alpha = existing == null ? new int[model.vertexCount] : existing.clone();
                            }
                            alpha[v] = 255;
                        }
                    }
                    if (alpha != null) {
                        model.vertexAlpha = alpha;
                    }
                    // Current, blend and target colors start as separate copies of baseColors.
                    // rebuild runs only after every array is set, and the model is cached after
                    // that.
                    model.currentColors = model.baseColors.clone();
                    model.blendColors = model.baseColors.clone();
                    model.targetColors = model.baseColors.clone();
                    model.rebuild();
                    cache[slot] = model;
                }
            }
            return cache[slot];
        }
        return null;
    }

    /**
     * Stored in hoodMesh and built on the first call from the parts addGrille adds at the origin.
     */
    public final ModelData pennant() {
        if (hoodMesh == null) {
            ArrayList<Box> p = new ArrayList<>();
            addGrille(p, 0, 0, 0);
            hoodMesh = buildModel(p);
        }
        return hoodMesh;
    }

    /**
     * Makes a plain-variant load and drops the return value. It fills cache[id*2] and triggers the
     * alternate preload.
     */
    public final void preloadRig(int id) {
        loadRig(id, false);
    }

public final ModelData capstan() {
    if (capstanMesh == null) {
        ArrayList<Box> p = new ArrayList<>();
        // eight alternating spokes around the hub
        for (int i = 0; i < 8; i++) {
            // Spokes step by a quarter of π at radius 0.225. For example, i=2 gives a=π/2, which
            // places that spoke at (0, -0.225).
            float a = (float)(i * Math.PI / 4.0);
            p.add(new Box((float)Math.cos(a) * 0.225f,(float)-Math.sin(a) * 0.225f, -0.045f, 0.096f, 0.185f, 0.110f,
                    i % 2 == 0 ? 0x33D3 : 10434, a, 0f, 0f));
        }
        p.add(new Box(0, 0, -0.260f, 0.041f, 0.043f, 0.360f, 9916));

        p.add(new Box(0, 0, 0.042f, 0.058f, 0.058f, 0.105f, 0x005B));

        p.add(new Box(0, 0, 0.137f, 0.151f, 0.142f, 0.075f, 0x63C9, 0.785f, 0, 0));
        capstanMesh = buildModel(p);
    }
    return capstanMesh;
}

    public final ModelData ship(int n) {
        // Variant n (1-based) returns its cached plate at once; otherwise the whole mesh is
        // assembled below.
        if (plateParts[n-1]!=null) return plateParts[n-1];
        ArrayList<Box> p=new ArrayList<>();
        // n==1 picks one set of hull, trim and gold color codes, and every other n shares the
        // second set. Later parts add small offsets to these bases.
        int hull=n==1?9380:7337, trim=n==1?27549:3514, gold=n==1?13262:11724;
        // Five boundaries split the length into four plank segments.
        float[] tr={-3.5f,-1.82f,-0.14f,1.64f,3.48f};
        p.add(new Box(0,-0.02f,-0.35f,0.49f,7.21f,0.31f,8353));
        // staggered planking: odd rows shift their joints
        for (int r=0;r<9;r++) { float x=(r-4)*0.368f; for (int c=0;c<4;c++) { float zhi=tr[c+1], zlo=tr[c]; if ((r&1)==1) { if(c>0)zlo+=0.28f; if(c<3)zhi+=0.28f; } int g=(n*11+(c*29+r*17))%18; float centre=(zlo+zhi)*0.5f, span=zhi-zlo; p.add(new Box(x,centre,-0.105f,0.351f,span-0.017f,0.105f,hull+g)); for (int s : new int[]{-1,1}) p.add(new Box(x+0.118f,centre+s*(span*0.5f-0.087f),-0.007f,0.031f,0.031f,0.017f,91)); }}
        // Nine stations bound eight bays along the length.
        float[] yb={-3.49f,-2.77f,-1.82f,-0.86f,0.28f,1.29f,2.32f,3.03f,3.51f};
        for (int b=0;b<8;b++) {
// One bay per side becomes a door that keeps only the two lowest of its five boards; for n=1 these
// are bay 2 on the +1 side and bay 5 on the -1 side. Boards with |cy| beyond 2.4 are pulled
// inward, the top board uses trim, and the middle board gets a cap.
float d0=yb[b], d1=yb[b+1], cy=(d0+d1)*0.5f; for (int s : new int[]{-1,1}) { boolean door=(b==n+1&&s>0)||(b==6-n&&s<0); for (int a=0;a<5;a++) { if (!door || a<=1) { float x=s*(1.61f+a*0.087f-Math.max(0f,Math.abs(cy)-2.4f)*0.16f), z=0.095f+a*0.214f, lid=(d1-d0-0.038f); int g=(a*11+b*7+s+n)%15; p.add(new Box(x,cy,z,0.132f,lid,0.212f,a==4?trim:hull+g, -cy*s*0.085f,0,-s*0.31f)); if (a==2) p.add(new Box(x+s*0.013f,cy,z+0.201f,0.157f,lid,0.039f,8353, -cy*s*0.085f,0,-s*0.31f)); }}
    // Door bays get a short 0.63 post. Other bays vary with (b+n)%4: for example, b=0 and n=1 give
    // 1.24+0.076=1.316.
    float post=door?0.63f:((b+n)%4)*0.076f+1.24f;
    p.add(new Box(s*1.59f,d0,0.020f,0.210f,0.150f,post,hull+19, 0,0,s*0.19f));
    p.add(new Box(Easing.scaleOffset(n,0.098f,1.58f,s),d0,post-0.02f,0.2f,0.151f,0.124f,hull+12, 0,s*0.24f,s*0.34f));
    p.add(new Box(s*1.38f,d0,0.04f,0.3f,0.18f,0.12f,91)); }}
for (int s : new int[]{-1,1}) {
    for (int k=0;k<5;k++) p.add(new Box(s*1.11f,0.28f,k*0.23f+0.044f,0.91f,0.19f,0.223f,(k*9+n)%13+(hull+13)));
    p.add(new Box(s*0.7f,0.28f,0.025f,0.102f,0.234f,1.61f,trim));
    p.add(new Box(s*1.44f,0.28f,0.025f,0.16f,0.24f,1.58f,trim));
    for (float z : new float[]{0.2f,0.69f,1.34f}) p.add(new Box(s*0.705f,0.155f,z,0.163f,0.066f,0.084f,gold));
    p.add(new Box(s*1.17f,-3.5f,0.04f,0.190f,0.15f,1.75f,hull+9));
    p.add(new Box(s*1.25f,-3.48f,1.52f,0.72f,0.18f,0.15f,hull+18, s*0.095f,0.12f,s*0.17f));
    p.add(new Box(s*1.51f,3.4f,0.01f,0.38f,0.42f,1.03f,hull));
    // odd is 0 or 1 as a float, so alternate k values get the taller 0.58 piece and a different
    // scaleOffset input.
    for (int k=0;k<4;k++) { float odd=k%2; p.add(new Box(Easing.scaleOffset(odd,0.26f,1.03f,s),s*0.087f+(k*0.46f+-1.76f),0.015f,0.11f,odd*0.21f+0.37f,0.08f,k*3+(hull+5), s*0.47f,0,s*0.11f)); }
}
        p.add(new Box(0,0.28f,1.62f,3.23f,0.189f,0.195f,hull+17));
        p.add(new Box(0,3.43f,0.07f,2.81f,0.235f,0.24f,trim));
        p.add(new Box(-1.22f,2.43f,0.02f,0.61f,0.62f,0.51f,hull+9, 0,0.07f,0.11f));
        p.add(new Box(-1.14f,2.22f,0.32f,0.49f,0.11f,0.067f,gold, 0,0,-0.05f));
        float[][] rail={{-0.38f,-3.08f,0.13f},{-0.49f,-2.32f,0.047f},{-0.35f,-1.53f,0.037f},
                {-0.46f,-0.66f,0.043f},{-0.34f,0.12f,0.046f},{-0.46f,0.87f,0.04f},{-0.27f,1.28f,0.058f},
                {0.02f,1.68f,0.043f},{0.55f,1.98f,0.051f}};
        // Passes each consecutive pair of the nine rail points to addBeam, eight calls in all.
        for (int k=1;k<9;k++) { float[] a0=rail[k-1], a1=rail[k]; addBeam(p,a0[0],a0[1],a0[2],a1[0],a1[1],a1[2],0.041f,9916); }
        for (float y : new float[]{-2.78f,-1.26f,-0.46f,0.91f,1.78f}) {
            // The parity of round(100y)+n picks the side, and Java's % keeps the sign. With
            // y=-2.78 and n=1, -277%2 is -1, so side=+1; with n=2 the result is 0, so side=-1.
            float side=(Math.round(100.0f*y)+n)%2==0?-1.0f:1.0f;
            addBeam(p,side*1.41f,y,0.14f,side*1.78f,y+0.28f,0.77f,0.051f,hull+13);
        }
        for (float y : new float[]{-2.93f,1.91f}) {
            float x=y<0.0f?-1.44f:1.48f;
            p.add(new Box(x,y,0.68f,0.23f,0.24f,0.38f,91));
            p.add(new Box(x,y,0.74f,0.186f,0.269f,0.235f,gold+7));
            p.add(new Box(x,y,0.74f,0.269f,0.186f,0.235f,gold+9));
            p.add(new Box(x,y,1.04f,0.263f,0.269f,0.075f,91));
        }
        int patch=n==1?25506:23205;
        int[] strandColors={21920,23973,26536};
        // scattered patches, kept clear of the centre line
        for (int k=0;k<19;k++) {
            // For k=1: x=17*0.261-3.0=1.437 and y=23*0.25-3.88=1.87.
            float x=k*17%23*0.261f+-3.0f, y=k*23%31*0.25f+-3.88f;
            // The k=1 patch falls inside ±1.74, so it moves to 1.437*0.35+1.74, about 2.243,
            // keeping its sign.
            if (Math.abs(x)<1.74f) x=Math.copySign(Math.abs(x)*0.35f+1.74f,x);
            p.add(new Box(x,y,-0.28f,k%4*0.18f+0.71f,k%3*0.21f+0.56f,0.24f,k*5%19+patch, k*0.41f,0.17f,-0.13f));
            if (k%2==0) {
                // Even k add five strands around the patch, colored by (k+j+n)%3 from the
                // three-entry palette.
                for (int j=0;j<5;j++) { float dx=(j-2)*0.09f; addBeam(p,dx*0.34f+x,y,-0.09f,dx*1.4f+x,j*0.032f+(y-0.12f),(j*3+k)%5*0.104f+0.29f,0.056f,strandColors[(k+j+n)%3]); }
            }
        }
        p.add(new Box(0.02f,-3.64f,-0.31f,4.05f,1.22f,0.22f,patch+8, 0.04f,0,0));
        p.add(new Box(0.01f,3.62f,-0.31f,3.85f,1.04f,0.21f,patch+7, -0.07f,0,0));
        return plateParts[n-1]=buildModel(p);
    }

   public final ModelData rudder(boolean fatigue) {
        // fatigue selects quadParts[1], otherwise quadParts[0]; each variant is built once.
        if (quadParts[fatigue ? 1 : 0] == null) {
            ArrayList<Box> p = new ArrayList<>();
            if (!fatigue) {
                p.add(new Box(0, 0, 0.010f, 1.010f, 0.670f, 0.089f, 91));
                p.add(new Box(0, 0, 0.095f, 0.960f, 0.585f, 0.063f, 8353));
                float[] s0 ={-1f,1f};
for (float sx : s0) {
    p.add(new Box(sx*0.442f,0,0.145f,0.097f,0.630f,0.310f, 9384));
    p.add(new Box(0,sx*0.282f,0.145f,0.891f,0.088f,0.310f, 9385));
    p.add(new Box(0.340f*sx,0.280f,0.351f, 0.104f,0.092f,0.138f,91));
}
p.add(new Box( 0,0.440f,0.422f, 0.976f,0.606f,0.086f, 9388, 0, 1.12f,0));
p.add(new Box( 0,-0.339f,0.254f, 0.282f,0.061f,0.155f, 91));
            } else {
                p.add(new Box(0, 0, 0.020f, 1.030f, 0.670f, 0.085f, 91));
                p.add(new Box(0, 0, 0.095f, 0.980f, 0.620f, 0.390f, 9386));
                // Five slats, i=-2..2. Depth shrinks by 0.031 per step away from the middle, the
                // color code rises by 4 per step, and the value i*0.12 varies by slat.
                for (int i = -2; i <= 2; i++)
                p.add(new Box(0,i*0.145f,0.480f,0.980f,0.145f,0.150f-Math.abs(i)*0.031f, Math.abs(i)*4+9388, 0,i*0.120f,0));
                float[] s ={-1f,1f};
 for (float sx : s) {
    p.add(new Box(sx*0.400f, 0,0.095f, 0.126f, 0.679f,0.061f, 13267));
    p.add(new Box(sx*0.400f, -0.320f,0.152f, 0.105f,0.052f,0.344f,13267));
    // Side caps follow the same slat spacing, depth taper and i*0.12 value as the loop above.
    for (int i=-2;i<=2;i++) p.add(new Box(sx*0.400f, i*0.145f, 0.629f-Math.abs(i)*0.031f, 0.103f,0.153f,0.038f, 13267, 0,i*0.12f,0));
}
                p.add(new Box( 0, -0.344f, 0.244f, 0.430f, 0.059f, 0.192f, 91));
                p.add(new Box( 0, -0.383f, 0.251f, 0.269f, 0.059f, 0.183f, 25544));
                p.add(new Box( 0, -0.429f, 0.316f, 0.096f, 0.032f, 0.086f, 13267, 0,0,0.780f));
p.add(new Box( 0,-0.430f,0.246f, 0.057f,0.034f,0.082f, 91));
                p.add(new Box( 0,  0.004f,0.647f, 0.173f,0.173f,0.032f, 25544,0.785f,0,0));
                p.add(new Box( 0,  0.004f,0.679f, 0.068f,0.112f,0.017f, 13267, 0,0,0));
            }
            quadParts[fatigue ? 1 : 0] = buildModel(p);
        }
        return quadParts[fatigue ? 1 : 0];
    }

    public final ModelData wheel() {
        if (wheelMesh==null) {
            ArrayList<Box> p=new ArrayList<>();
            for (int i=0;i<8;i++) {
                float a=(float)(i*Math.PI/4);
                // Eight segments at radius 0.235 with matching bands at 0.281. The angle a sets
                // both their position and the first of the trailing Box arguments, and the
                // segments alternate between two color codes.
                p.add(new Box((float)Math.sin(a)*0.235f,(float)Math.cos(a)*0.235f,-0.040f,0.210f,0.140f,0.300f,i%2==0?8353:9373, a,0,0));
                p.add(new Box((float)Math.sin(a)*0.281f,(float)Math.cos(a)*0.281f,0.032f,0.235f,0.050f,0.074f,91, a,0,0)); }
            
                p.add(new Box(0,0,0.118f,0.400f,0.400f,0.090f,10962,0.785f,0,0));
            p.add(new Box(0,0,0.266f,0.106f,0.107f,0.270f,11214));
            p.add(new Box(0,0,0.305f,0.114f,0.116f,0.061f,10451));
            for (float x:new float[]{-0.055f,0.055f}) p.add(new Box(x,0,0.424f,0.032f,0.057f,0.108f,91));
            p.add(new Box(0,0,0.470f,0.142f,0.057f,0.037f,91));
            wheelMesh=buildModel(p);
        }
        return wheelMesh;
    }
}
