package in.quasafen.iontransfer;

/**
 * Package-private, so only in.quasafen.iontransfer code can use these modes.
 */
enum ScaleMode {
    FitXY,

    CenterCrop,

    CenterInside
}
