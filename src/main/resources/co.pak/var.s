7scene,0
