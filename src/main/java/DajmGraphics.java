/*
 * Wraps the M3G renderer in static state. init creates the fog, the background, the camera and the
 * transforms, plus a separate figure layout, affine transform and renderer from the micro3d
 * package. Each frame calls beginFrame or beginClearedFrame to clip to the viewport band and bind
 * the lcdui Graphics, then draws, then calls endFrame to release it. Meshes are loaded from world
 * resources and cached by id. setCameraFrame places the camera, and projectPoint maps world points
 * to pixels through that camera.
 */
import java.util.Hashtable;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class DajmGraphics{
	private static Graphics3D g;
	private static Hashtable meshes;
	private static Background bg;
	public static Fog fog;
	private static int fogColor = 16711680;
	
	public static Camera camera;
	private static Transform cameraTransform;
	private static Transform tmpTransform;
	private static float[] matrix;
	private static float viewportAngle;
	private static float aspectRatio;
	private static int viewportY;
	private static int screenWidth;
	private static int screenHeight;
	private static int viewportHeight;
	private static FigureLayout layout;
	private static AffineTrans affineTrans;
	private static com.mascotcapsule.micro3d.v3.Graphics3D graphics3D;
	
	private DajmGraphics(){}
	
	/**
	 * Must run before any other method. initViewport creates the camera that setFieldOfView needs.
	 */
	public static final void init(int top, int bottom, int width, int height){
		fog=new Fog();
		fog.setMode(Fog.LINEAR);
		fog.setLinear(1000,2000);
		fog.setColor(fogColor);
		
		meshes=new Hashtable();
		g=Graphics3D.getInstance();
		bg=new Background();
		bg.setColorClearEnable(true);
		bg.setColor(0x00000000);
		bg.setDepthClearEnable(true);
		initViewport(top,bottom,width,height);
		affineTrans=new AffineTrans();
		affineTrans.setIdentity();
		layout=new FigureLayout();
		layout.setAffineTrans(affineTrans);
		graphics3D=new com.mascotcapsule.micro3d.v3.Graphics3D();
	}
	
	public static final FigureLayout getLayout(){
		return layout;
	}
	
	public static final AffineTrans getAffineTrans(){
		return affineTrans;
	}
	
	public static final com.mascotcapsule.micro3d.v3.Graphics3D getGraphics3D(){
		return graphics3D;
	}
	
	/**
	 * Reattaches the shared affineTrans to the layout after other code has set a different
	 * transform on it.
	 */
	public static final void resetLayout(){
		layout.setAffineTrans(affineTrans);
	}
	
	/**
	 * The clear colour follows the fog colour, and the range returns to 1000–2000, undoing
	 * setFarFog.
	 */
	public static void setFogColor(int color){
		fogColor = color;
		bg.setColor(color);
		fog.setMode(Fog.LINEAR);
		fog.setLinear(1000,2000);
		fog.setColor(fogColor);
	}
	
	public static void setFarFog(){
		fog.setMode(Fog.LINEAR);
		fog.setLinear(5000,10000);
	}
	
	public static int getFogColor(){
		return fogColor;
	}
	
	/**
	 * Loads all objects of resource "/" plus id and returns the first World. It returns null if
	 * none is found or if loading throws; step shows how far it got (10 loading, 20 searching, 30
	 * done).
	 */
	private static World loadWorld(int id){
		World w = null;
		int step = 0;
		try{
			Object3D[] loaded = null;
			step = 10;
			loaded = Loader.load("/" + id);
			step = 20;
			for(int i = 0; i < loaded.length; ++i){
				if(loaded[i] instanceof World){
					w = (World)loaded[i];
					break;
				}
			}
			step = 30;
			if(w == null){
				System.out.println("Couldnt find the world object");
			}
		}catch(Exception ex){
			ex.printStackTrace();
			System.err.println("Exception in DajmGraphics.getWorld: " + ex + ", e = " + step);
		}

		return w;
	}
	
	public static final Graphics3D getRenderer(){
		return g;
	}
	
	/**
	 * The target is bound with depth buffering before clearing, since clear needs a bound target.
	 * Lights and the MeshCache light counter are reset so lights do not carry over from the last
	 * frame.
	 */
	public static final void beginClearedFrame(Object g2){
		setViewportClip(g2);
		g.bindTarget(g2, true, 0);
		g.clear(bg);
		g.resetLights();
		MeshCache.lightCount = 0;
	}
	
	public static final void beginFrame(Object g2){
		setViewportClip(g2);
		g.bindTarget(g2, true, 0);
		g.resetLights();
		MeshCache.lightCount = 0;
	}
	
	/**
	 * The clip goes back to the full screen recorded by init or setViewport.
	 */
	public static final void endFrame(Object g2){
		g.releaseTarget();
		((Graphics) g2).setClip(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Loads the world once for all ids. Ids already cached, absent, or not a Mesh are skipped, and
	 * each new entry is prepared before storing.
	 */
	public static final void preloadMeshes(int[] meshIds, int worldId){
		World w;
		if((w = loadWorld(worldId)) == null){
			return;
		}
		for(int i = 0; i < meshIds.length; ++i){
			Object3D o;
			if(meshes.get(new Integer(meshIds[i])) == null && (o = w.find(meshIds[i])) != null && (o instanceof Mesh)){
				MeshCache m;
				(m = new MeshCache(o)).prepare();
				meshes.put(new Integer(meshIds[i]), m);
			}
		}
	}
	
	/**
	 * A miss with load false returns null. With load true it loads the whole world for this one
	 * mesh, caches and returns the prepared MeshCache, or returns null if there is no world or no
	 * Mesh with that id.
	 */
	public static final MeshCache findMesh(int meshId, int worldId, boolean load){
		MeshCache m;
		if((m = (MeshCache)meshes.get(new Integer(meshId))) == null && load){
			int step = 0;
			try{
				World world = loadWorld(worldId);
				step = 10;
				if(world == null){
					System.err.println("No world");
					return null;
				}
				Object3D obj = world.find(meshId);
				step = 20;
				if(obj != null && (obj instanceof Mesh)){
					step = 30;
					(m = new MeshCache(obj)).prepare();
					step = 40;
					meshes.put(new Integer(meshId), m);
					step = 50;
				}else{
					System.err.println("DajmGraphics.findCache no mesh " + meshId + " ###############");
					return null;
				}
			}catch(Exception ex){
				System.out.println("Error in findMesh(): " + ex + ", e = " + step);
			}
		}

		return m;
	}
	
	/**
	 * Viewport height excludes the top and bottom bands. For example, height 320 with top 20 and
	 * bottom 40 gives 260 rows starting at y 20, and width 240 gives an aspect of about 0.92.
	 */
	private static final void initViewport(int top, int bottom, int width, int height){
		viewportY = top;
		screenWidth = width;
		screenHeight = height;
		viewportHeight = height-top-bottom;
		aspectRatio = ((float)screenWidth/viewportHeight);
		camera = new Camera();
		setFieldOfView(45.0F);
		cameraTransform = new Transform();
		tmpTransform = new Transform();
		matrix = new float[16];
	}
	
	/**
	 * Recomputes what initViewport does but reuses the existing camera, so init must have run
	 * first.
	 */
	public static final void setViewport(int top, int bottom, int width, int height){
		viewportY = top;
		screenWidth = width;
		screenHeight = height;
		viewportHeight = height-top-bottom;
		aspectRatio = ((float)screenWidth/viewportHeight);
		setFieldOfView(45.0F);
	}
	
	private static void setViewportClip(Object g){
		((Graphics) g).setClip(0, viewportY, screenWidth, viewportHeight);
	}
	
	/**
	 * point is a homogeneous (x, y, z, w) world vector. The inverse camera transform and then the
	 * projection take it to clip space, and dividing by w gives -1..1, which is mapped to pixels
	 * with y flipped. For example, (0, 0) lands at (screenWidth/2, viewportY + viewportHeight/2).
	 */
	public static final void projectPoint(float[] point){
		tmpTransform.set(cameraTransform);
		tmpTransform.invert();
		tmpTransform.transform(point);
		camera.getProjection(tmpTransform);
		tmpTransform.transform(point);
		point[0] = 0.5f * screenWidth * point[0] / point[3] + (screenWidth>>1);
		point[1] = -0.5f * viewportHeight * point[1] / point[3] + (viewportHeight>>1) + viewportY;
	}
	
	public static final void setFieldOfView(float angle){
		viewportAngle = angle;
		// Near plane 1, far plane 5000.
		camera.setPerspective(viewportAngle, aspectRatio, 1.0f, 5000.0f);
	}
	
	public static final Transform getCameraTransform(){
		return cameraTransform;
	}
	
	// Builds the camera transform from its position, forward vector and up vector.
	public static final void setCameraFrame(final float x, final float y, final float z, float fwx, float fwy, float fwz, float upv1, float upv2, float upv3){
		if(fwx < 1.0E-4f && fwx > -1.0E-4f){
			fwx = 0.0f;
		}
		if(fwy < 1.0E-4f && fwy > -1.0E-4f){
			fwy = 0.0f;
		}
		if(fwz < 1.0E-4f && fwz > -1.0E-4f){
			fwz = 0.0f;
		}
		final float invForwardLen = 1.0f / (float)Math.sqrt(fwx * fwx + fwy * fwy + fwz * fwz);
		final float forwardX = fwx * invForwardLen;
		final float forwardY = fwy * invForwardLen;
		final float forwardZ = fwz * invForwardLen;
		// Side is forward crossed with the given up vector, then normalized. A zero forward
		// vector, or an up vector parallel to forward, gives zero length and infinite or NaN
		// entries.
		float sideX = forwardY * upv3 - forwardZ * upv2;
		float sideY = forwardZ * upv1 - forwardX * upv3;
		float sideZ = forwardX * upv2 - forwardY * upv1;
		final float invSideLen = 1.0f / (float)Math.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
		sideX *= invSideLen;
		sideY *= invSideLen;
		sideZ *= invSideLen;
		// Up is recomputed as side crossed with forward, so the axes are orthonormal even if the
		// given up vector is not perpendicular to forward.
		final float upX = sideY * forwardZ - sideZ * forwardY;
		final float upY = sideZ * forwardX - sideX * forwardZ;
		final float upZ = sideX * forwardY - sideY * forwardX;
		// Row-major matrix with columns side, up, negated forward and position, so the camera
		// looks down its local -Z axis from (x, y, z).
		matrix[0] = sideX;
		matrix[1] = upX;
		matrix[2] = -forwardX;
		matrix[3] = x;
		matrix[4] = sideY;
		matrix[5] = upY;
		matrix[6] = -forwardY;
		matrix[7] = y;
		matrix[8] = sideZ;
		matrix[9] = upZ;
		matrix[10] = -forwardZ;
		matrix[11] = z;
		matrix[12] = 0.0f;
		matrix[13] = 0.0f;
		matrix[14] = 0.0f;
		matrix[15] = 1.0f;
		cameraTransform.set(matrix);
		getRenderer().setCamera(camera, cameraTransform);
	}
}
