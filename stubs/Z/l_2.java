// Stand-in for CameraX's future from a callback (the camera provider's future), completed by its resolver.
package Z;

public final class l_2 extends F.b_2 {
}
