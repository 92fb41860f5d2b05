// Called by the app after each page loads, with 'true' in night mode and 'false' otherwise.
function setUserVars(night) {
    document.body.style.background = night == 'true' ? '#121212' : '#ffffff';
    document.body.style.color = night == 'true' ? '#e0e0e0' : '#202020';
}
